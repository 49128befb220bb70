import javax.microedition.lcdui.Graphics;

public abstract class ScriptPlayer extends GameCanvas {
   public static IndexedSpriteData[] widgets;
   private static byte[][] compressedScripts;
   private static byte[] currentScript;
   private static int scriptPos = 0;
   static int offsetX;
   static int offsetY;
   static int elemWidth;
   static int elemHeight;
   private static int triX1;
   private static int triY1;
   private static int triX2;
   private static int triY2;
   private static int triX3;
   private static int triY3;
   private static int widgetIndex = 0;
   private static int sourceId = 0;
   static int textId = 0;
   private static int resourceId;
   private static int resourceId2;
   private static int opcode;
   static boolean visible;
   private static int opcodeArg;
   private static int textAlign;
   private static int anchorFlags;
   static int imageIndex;
   private static int pressedImage;
   private static int fontId;
   static boolean useAltImage;
   static int stringIndex;
   static int fillColor3;
   private static int fillColor2;
   private static boolean flagSet;
   private static int steps;
   private static int soundIndex;
   private static int baseX;
   private static int baseY;
   private static int clipWidth;
   private static int clipHeight;
   static String[] strings = new String[32];
   static int[] pixelBuffer;
   private static short[] baseOffsets;
   private static boolean debugMode;

   public ScriptPlayer(Object first, Object second) {
      super(first, second);
   }

   // Reads a little-endian signed 16-bit value from the current script.
   private static int readShort2() {
      // Low byte first; the short cast sign-extends, so bytes 0xFF 0xFF read as -1, the value
      // scripts use for "none".
      return (short)(currentScript[scriptPos++] & 255 | (currentScript[scriptPos++] & 255) << 8);
   }

   // Writes a little-endian 16-bit value back into the current script.
   private static void decodeBit(int value) {
      currentScript[scriptPos++] = (byte)value;
      currentScript[scriptPos++] = (byte)(value >> 8);
   }

   private static void skipBytes2(int count) {
      scriptPos += count;
   }

   /**
    * Finds the record whose argument equals targetId in one script and writes the current static
    * fields back into its bytes, so the script keeps any edits made to those fields.
    */
   public static void quickSortRange(int scriptIndex, int targetId) {
      scriptPos = 0;
      int length = (currentScript = compressedScripts[scriptIndex]).length;
      // Created lazily, with one (x, y) pair per script, all zero.
      if (baseOffsets == null) {
         baseOffsets = new short[compressedScripts.length << 1];
      }

      baseX = baseOffsets[scriptIndex << 1];
      baseY = baseOffsets[(scriptIndex << 1) + 1];

      while (true) {
         while(scriptPos < length) {
            // Every record starts with a 9-byte header: 1 skipped byte, the opcode, the argument,
            // then 4 bytes of offset.
            skipBytes2(1);
            opcode = readShort2();
            opcodeArg = readShort2();
            skipBytes2(4);
            switch(opcode) {
            case 0:
               if (targetId == opcodeArg) {
                  // Steps back over the 4 offset bytes so emitOp(0) rewrites them relative to the
                  // script base.
                  skipBytes2(-4);
                  emitOp(0);
                  // emitOp(0) ends by skipping 2 bytes; stepping back 2 puts the body write right
                  // after the offset.
                  skipBytes2(-2);
                  emitOp(1);
                  return;
               }

               // Skip widths must match the body sizes in readOp plus its 2 trailing bytes, or
               // every later record is misread.
               skipBytes2(12);
               break;
            case 1:
               skipBytes2(6);
               break;
            case 2:
               readOp(3);
               break;
            case 3:
               if (targetId == opcodeArg) {
                  skipBytes2(-4);
                  emitOp(0);
                  skipBytes2(-2);
                  emitOp(4);
                  break;
               }

               skipBytes2(20);
               break;
            case 4:
               if (targetId == opcodeArg) {
                  emitOp(5);
                  break;
               }

               skipBytes2(30);
               break;
            case 5:
               if (targetId == opcodeArg) {
                  skipBytes2(-4);
                  emitOp(0);
                  skipBytes2(-2);
                  emitOp(6);
                  break;
               }

               skipBytes2(18);
               break;
            case 6:
               if (targetId == opcodeArg) {
                  skipBytes2(-4);
                  emitOp(0);
                  skipBytes2(-2);
                  emitOp(7);
                  return;
               }

               skipBytes2(12);
               break;
            case 7:
               if (targetId == opcodeArg) {
                  emitOp(8);
                  break;
               }

               skipBytes2(28);
               break;
            case 8:
               if (targetId == opcodeArg) {
                  emitOp(9);
                  break;
               }

               skipBytes2(6);
               break;
            case 9:
               if (targetId == opcodeArg) {
                  emitOp(10);
                  break;
               }

               skipBytes2(24);
               break;
            case 10:
               if (targetId == opcodeArg) {
                  emitOp(11);
                  break;
               }

               skipBytes2(20);
            }

            // Stops after the first record whose argument matches, whether or not it was
            // rewritten.
            if (opcodeArg == targetId) {
               return;
            }
         }

         return;
      }
   }

   /**
    * Reads records up to and including the first whose argument equals targetId, which leaves that
    * record's fields in the statics; it reads to the end if none matches.
    */
   public static void decodeLength(int scriptIndex, int targetId) {
      scriptPos = 0;
      currentScript = compressedScripts[scriptIndex];
      if (baseOffsets == null) {
         baseOffsets = new short[compressedScripts.length << 1];
      }

      baseX = baseOffsets[scriptIndex << 1];
      baseY = baseOffsets[(scriptIndex << 1) + 1];
      int length = currentScript.length;

      while (scriptPos < length) {
         readOp(0);
         switch(opcode) {
         case 0:
            readOp(1);
            break;
         case 1:
            readOp(2);
            break;
         case 2:
            readOp(3);
            break;
         case 3:
            readOp(4);
            break;
         case 4:
            readOp(5);
            break;
         case 5:
            readOp(6);
            break;
         case 6:
            readOp(7);
            break;
         case 7:
            readOp(8);
            break;
         case 8:
            readOp(9);
            break;
         case 9:
            readOp(10);
            break;
         case 10:
            readOp(11);
         }

         if (opcodeArg == targetId) {
            return;
         }
      }

   }

   private static void emitOp(int op) {
      switch(op) {
      case 0:
         // Stored offsets are relative to the script base, so the base that readOp(0) added is
         // taken off first.
         offsetX -= baseX;
         offsetY -= baseY;
         decodeBit(offsetX);
         decodeBit(offsetY);
         break;
      case 1:
         decodeBit(widgetIndex);
         decodeBit(sourceId);
         decodeBit(visible ? 1 : 0);
         decodeBit(imageIndex);
         decodeBit(resourceId);
         break;
      case 2:
         skipBytes2(2);
         break;
      case 4:
         decodeBit(widgetIndex);
         decodeBit(textId);
         decodeBit(visible ? 1 : 0);
         decodeBit(useAltImage ? 1 : 0);
         decodeBit(textAlign);
         decodeBit(anchorFlags);
         decodeBit(imageIndex);
         decodeBit(pressedImage);
         decodeBit(stringIndex);
         break;
      case 5:
         decodeBit(elemWidth);
         decodeBit(elemHeight);
         decodeBit(fontId);
         decodeBit(widgetIndex);
         decodeBit(textId);
         decodeBit(visible ? 1 : 0);
         decodeBit(useAltImage ? 1 : 0);
         decodeBit(textAlign);
         decodeBit(anchorFlags);
         decodeBit(imageIndex);
         decodeBit(pressedImage);
         decodeBit(stringIndex);
         decodeBit(clipWidth);
         decodeBit(clipHeight);
         break;
      case 6:
         decodeBit(visible ? 1 : 0);
         decodeBit(elemWidth);
         decodeBit(elemHeight);
         // Colours are stored as four 16-bit fields, alpha first, matching how readOp rebuilds
         // them.
         decodeBit(fillColor3 >>> 24);
         decodeBit(fillColor3 >> 16 & 255);
         decodeBit(fillColor3 >> 8 & 255);
         decodeBit(fillColor3 & 255);
         break;
      case 7:
         decodeBit(widgetIndex);
         decodeBit(sourceId);
         decodeBit(visible ? 1 : 0);
         decodeBit(resourceId);
         decodeBit(resourceId2);
         break;
      case 8:
         decodeBit(visible ? 1 : 0);
         decodeBit(elemWidth);
         decodeBit(elemHeight);
         decodeBit(fillColor3 >>> 24);
         decodeBit(fillColor3 >> 16 & 255);
         decodeBit(fillColor3 >> 8 & 255);
         decodeBit(fillColor3 & 255);
         decodeBit(fillColor2 >>> 24);
         decodeBit(fillColor2 >> 16 & 255);
         decodeBit(fillColor2 >> 8 & 255);
         decodeBit(fillColor2 & 255);
         // Skips the steps field and the unused field without rewriting them.
         skipBytes2(4);
         break;
      case 9:
         decodeBit(visible ? 1 : 0);
         decodeBit(soundIndex);
         break;
      case 10:
         decodeBit(triX1);
         decodeBit(triY1);
         decodeBit(triX2);
         decodeBit(triY2);
         decodeBit(triX3);
         decodeBit(triY3);
         decodeBit(fillColor3 >>> 24);
         decodeBit(fillColor3 >> 16 & 255);
         decodeBit(fillColor3 >> 8 & 255);
         decodeBit(fillColor3 & 255);
         decodeBit(visible ? 1 : 0);
         break;
      case 11:
         decodeBit(triX1);
         decodeBit(triY1);
         decodeBit(triX2);
         decodeBit(triY2);
         decodeBit(fillColor3 >>> 24);
         decodeBit(fillColor3 >> 16 & 255);
         decodeBit(fillColor3 >> 8 & 255);
         decodeBit(fillColor3 & 255);
         decodeBit(visible ? 1 : 0);
      }

      // Every body is followed by 2 bytes that are never read, kept in step with readOp.
      skipBytes2(2);
   }

   private static void readOp(int op) {
      switch(op) {
      case 0:
         skipBytes2(1);
         opcode = readShort2();
         opcodeArg = readShort2();
         offsetX = readShort2();
         offsetY = readShort2();
         // Adds the per-script base so callers see offsets in script space.
         offsetX += baseX;
         offsetY += baseY;
         return;
      case 1:
         widgetIndex = readShort2();
         sourceId = readShort2();
         visible = readShort2() == 1;
         imageIndex = readShort2();
         resourceId = readShort2();
         break;
      case 2:
         elemWidth = readShort2();
         elemHeight = readShort2();
         break;
      case 3:
      default:
         break;
      case 4:
         widgetIndex = readShort2();
         textId = readShort2();
         visible = readShort2() == 1;
         useAltImage = readShort2() == 1;
         textAlign = readShort2();
         anchorFlags = readShort2();
         imageIndex = readShort2();
         pressedImage = readShort2();
         stringIndex = readShort2();
         break;
      case 5:
         elemWidth = readShort2();
         elemHeight = readShort2();
         fontId = readShort2();
         widgetIndex = readShort2();
         textId = readShort2();
         visible = readShort2() == 1;
         useAltImage = readShort2() == 1;
         textAlign = readShort2();
         anchorFlags = readShort2();
         imageIndex = readShort2();
         pressedImage = readShort2();
         stringIndex = readShort2();
         clipWidth = readShort2();
         clipHeight = readShort2();
         break;
      case 6:
         visible = readShort2() == 1;
         elemWidth = readShort2();
         elemHeight = readShort2();
         // Each colour byte takes a full 16-bit field; a field with its top bits set would spill
         // into the higher bytes after the shift.
         fillColor3 = readShort2() << 24 | readShort2() << 16 | readShort2() << 8 | readShort2();
         flagSet = readShort2() == 1;
         break;
      case 7:
         widgetIndex = readShort2();
         sourceId = readShort2();
         visible = readShort2() == 1;
         resourceId = readShort2();
         resourceId2 = readShort2();
         break;
      case 8:
         visible = readShort2() == 1;
         elemWidth = readShort2();
         elemHeight = readShort2();
         fillColor3 = readShort2() << 24 | readShort2() << 16 | readShort2() << 8 | readShort2();
         fillColor2 = readShort2() << 24 | readShort2() << 16 | readShort2() << 8 | readShort2();
         steps = readShort2();
         // This field is read only to move past it.
         readShort2();
         break;
      case 9:
         visible = readShort2() == 1;
         soundIndex = readShort2();
         break;
      case 10:
         triX1 = readShort2();
         triY1 = readShort2();
         triX2 = readShort2();
         triY2 = readShort2();
         triX3 = readShort2();
         triY3 = readShort2();
         fillColor3 = readShort2() << 24 | readShort2() << 16 | readShort2() << 8 | readShort2();
         visible = readShort2() == 1;
         break;
      case 11:
         triX1 = readShort2();
         triY1 = readShort2();
         triX2 = readShort2();
         triY2 = readShort2();
         fillColor3 = readShort2() << 24 | readShort2() << 16 | readShort2() << 8 | readShort2();
         visible = readShort2() == 1;
      }

      skipBytes2(2);
   }

   /**
    * Draws a filled rectangle with drawRGB so alpha in color is honoured; fillRect on the platform
    * ignores alpha.
    */
   static void drawSolidBlock(Graphics g, int color, int x, int y, int width, int height) {
      int count = width * height;
      // The buffer only grows and is shared, so the count entries are refilled each call.
      if (pixelBuffer == null || count > pixelBuffer.length) {
         pixelBuffer = new int[count];
      }

      while(--count >= 0) {
         pixelBuffer[count] = color;
      }

      g.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
   }

   /**
    * Direction 1 blends from top to bottom one row at a time, 0 from left to right one column at a
    * time; other values draw nothing.
    */
   static void drawGradient(Graphics g, int startColor, int endColor, int x, int y, int width, int height, int direction, int span) {
      int startA = startColor >> 24 & 255;
      int startR = startColor >> 16 & 255 & 255;
      int startG = startColor >> 8 & 255 & 255;
      int startB = startColor & 255;
      int endA = endColor >> 24 & 255;
      int endR = endColor >> 16 & 255 & 255;
      int endG = endColor >> 8 & 255 & 255;
      int endB = endColor & 255 & 255;
      int step;
      if (direction == 1) {
         for(step = 0; step < height; ++step) {
            // Linear step: start 0, end 255, height 4 gives 0, 63, 127, 191; the end colour itself
            // is never reached.
            g.setColor((startA - (startA - endA) * step / height & 255) << 24 | (startR - (startR - endR) * step / height & 255) << 16 | (startG - (startG - endG) * step / height & 255) << 8 | startB - (startB - endB) * step / height & 255);
            g.fillRect(x, y, width, 1);
            ++y;
         }
      }

      if (direction == 0) {
         for(step = 0; step < width; ++step) {
            g.setColor((startA - (startA - endA) * step / width & 255) << 24 | (startR - (startR - endR) * step / width & 255) << 16 | (startG - (startG - endG) * step / width & 255) << 8 | startB - (startB - endB) * step / width & 255);
            g.fillRect(x, y, 1, height);
            ++x;
         }
      }

   }

   /**
    * Plays one script: each record is decoded, then drawn at origin plus its offset. A record
    * whose body size differs from its readOp case desynchronises the rest of the script.
    */
   public static void drawScript(Graphics g, int scriptIndex, int originX, int originY) {
      if (baseOffsets == null) {
         baseOffsets = new short[compressedScripts.length << 1];
      }

      currentScript = compressedScripts[scriptIndex];
      baseX = baseOffsets[scriptIndex << 1];
      baseY = baseOffsets[(scriptIndex << 1) + 1];
      int length = currentScript.length;
      scriptPos = 0;

      while (scriptPos < length) {
         readOp(0);
         int x = originX + offsetX;
         int y = originY + offsetY;
         switch(opcode) {
         case 0:
            readOp(1);
            if (visible) {
               if (imageIndex != -1) {
                  // An image index of -1 keeps the palette already selected.
                  widgets[widgetIndex].selectPalette(imageIndex);
               }

               widgets[widgetIndex].drawFrame(g, sourceId, x, y, 0, 0, 0);
            }
            break;
         case 1:
            readOp(2);
            break;
         default:
            break;
         case 2:
            readOp(3);
            break;
         case 3:
            readOp(4);
            // Text comes from a runtime string slot when stringIndex is set, otherwise from the
            // text table; a null slot or a text id of -1 draws nothing.
            if (visible && (stringIndex != -1 ? strings[stringIndex] != null : textId != -1)) {
               widgets[widgetIndex].selectPalette(useAltImage ? pressedImage : imageIndex);
               IndexedSpriteData widget = widgets[widgetIndex];
               String text;
               if (stringIndex != -1) {
                  text = strings[stringIndex];
               } else {
                  text = getStringAt(textId);
               }

               widget.drawText(g, text, x, y, textAlign | anchorFlags, true);
            }
            break;
         case 4:
            readOp(5);
            if (visible && (stringIndex != -1 ? strings[stringIndex] != null : textId != -1)) {
               if (fontId > -1) {
                  widgets[widgetIndex].lineSpacing = fontId;
               }

               widgets[widgetIndex].selectPalette(useAltImage ? pressedImage : imageIndex);
               String text = stringIndex != -1 ? strings[stringIndex] : getStringAt(textId);
               // Text starting with "%mph" is either replaced by the next table entry or has the
               // prefix stripped; it must be longer than the prefix to qualify.
               if (text.length() > "%mph".length() && text.charAt(0) == '%' && text.charAt(1) == 'm' && text.charAt(2) == 'p' && text.charAt(3) == 'h') {
                  if (ImageUtil.mphShortcut) {
                     text = getStringAt(textId + 1);
                  } else {
                     ImageUtil.mphBuffer.delete(0, ImageUtil.mphBuffer.length());
                     ImageUtil.mphBuffer.append(text);
                     ImageUtil.mphBuffer.delete(0, "%mph".length());
                     text = ImageUtil.mphBuffer.toString();
                  }
               }

               short[] lines = widgets[widgetIndex].wrapText(text, elemWidth, debugMode);
               // Flag 8 anchors to the right edge and 1 to the centre of the element box; for y,
               // flag 32 anchors to the bottom and 2 to the middle.
               if ((textAlign & 8) != 0) {
                  x += elemWidth;
               } else if ((textAlign & 1) != 0) {
                  x += elemWidth >> 1;
               }

               if ((anchorFlags & 32) != 0) {
                  y += elemHeight;
               } else if ((anchorFlags & 2) != 0) {
                  y += elemHeight >> 1;
               }

               widgets[widgetIndex].drawWrappedLines(g, text, lines, x, y, clipWidth, clipHeight, textAlign | anchorFlags, -1);
            }
            break;
         case 5:
            readOp(6);
            if (visible) {
               drawSolidBlock(g, fillColor3, x, y, elemWidth, elemHeight);
            }
            break;
         case 6:
            readOp(7);
            // The record is consumed but nothing is drawn for it.
            visible = false;
            if (false && widgetIndex != -1) {
               Graphics savedGraphics = graphics;
               setGraphics(g);
               PauseHandler handler = null;
               handler.offsetX = x;
               handler.offsetY = y;
               handler.render();
               handler.advance(10);
               setGraphics(savedGraphics);
            }
            break;
         case 7:
            readOp(8);
            if (visible) {
               drawGradient(g, fillColor3, fillColor2, x, y, elemWidth, elemHeight, steps, elemHeight);
            }
            break;
         case 8:
            readOp(9);
            if (visible && soundIndex != -1) {
               // The nested call overwrites the script state, so position and array are restored
               // to go on with this script.
               int savedPos = scriptPos;
               byte[] savedScript = compressedScripts[scriptIndex];
               drawScript(g, soundIndex, x, y);
               scriptPos = savedPos;
               currentScript = savedScript;
            }
            break;
         case 9:
            readOp(10);
            if (visible) {
               g.setColor(fillColor3);
               g.fillTriangle(x + triX1, y + triY1, x + triX2, y + triY2, x + triX3, y + triY3);
            }
            break;
         case 10:
            readOp(11);
            if (visible) {
               Graphics savedGraphics = graphics;
               setGraphics(g);
               graphics.setColor(fillColor3);
               drawLine(x + triX1, y + triY1, x + triX2, y + triY2);
               setGraphics(savedGraphics);
            }
         }
      }

   }

   public static void loadScripts() {
      // The entry count of 29 must match the number of scripts in the data file.
      openDataFile("/5");
      compressedScripts = new byte[29][];

      for (int index = 0; index < 29; ++index) {
         compressedScripts[index] = readEntry(index);
      }

      GameCanvas.closeData();
   }

   public static void setDebugMode(boolean enabled) {
      debugMode = enabled;
   }
}
