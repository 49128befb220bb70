/*
 * Interprets packed UI scripts: each loaded byte array is a run of records, and drawScript decodes
 * them in order to draw sprite frames, text, wrapped text, filled blocks, gradients, triangles,
 * lines and nested scripts. Every record is a 9-byte header (one skipped byte, then opcode, id, x
 * and y as little-endian shorts), followed by an opcode-specific body and 2 trailing bytes. readOp
 * decodes into shared static fields and emitOp writes those fields back in the same layout, so
 * findRecord can load the record with a given id, a caller can change the fields, and writeRecord
 * can store them in place. A per-script base pair is added to positions on reading and subtracted
 * on writing. loadScripts must run before any of this.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ScriptPlayer extends GameCanvas {
   public static IndexedSpriteData[] widgets;
   private static byte[][] scripts;
   private static byte[] currentScript;
   /**
    * Shared cursor into currentScript; every decode and encode advances it, and the nested-script
    * case in drawScript saves and restores it.
    */
   private static int scriptPos = 0;
   static int offsetX;
   static int offsetY;
   static int elemWidth;
   static int elemHeight;
   /**
    * Triangle corners for opcode 9; opcode 10 reuses the first two as the ends of its line.
    */
   private static int triX1;
   private static int triY1;
   private static int triX2;
   private static int triY2;
   private static int triX3;
   private static int triY3;
   private static int widgetIndex = 0;
   private static int frameIndex = 0;
   static int textId = 0;
   private static int resourceId;
   private static int resourceId2;
   private static int opcode;
   static boolean visible;
   private static int opcodeArg;
   private static int textAlign;
   private static int anchorFlags;
   static int palette;
   private static int pressedPalette;
   private static int lineSpacing;
   static boolean usePressedPalette;
   static int stringIndex;
   static int color;
   private static int endColor;
   private static boolean flagSet;
   private static int gradientDirection;
   private static int nestedScript;
   private static int baseX;
   private static int baseY;
   private static int firstLine;
   private static int lineCount;
   /**
    * Runtime text slots; a text record whose stringIndex is not -1 reads its text here instead of
    * through its textId.
    */
   static String[] strings = new String[32];
   static int[] pixelBuffer;
   /**
    * Two shorts per script, x then y, created on first use and sized from the script count.
    */
   private static short[] baseOffsets;
   private static boolean debugMode;

   public ScriptPlayer(Object first, Object second) {
      super(first, second);
   }

   // Reads a little-endian signed 16-bit value from the current script.
   private static int readScriptShort() {
      // Bytes 0xFE then 0xFF give 0xFFFE, which the short cast turns into -2, so -1 markers in the
      // data read back as -1.
      return (short)(currentScript[scriptPos++] & 255 | (currentScript[scriptPos++] & 255) << 8);
   }

   // Writes a little-endian 16-bit value back into the current script.
   private static void writeScriptShort(int value) {
      // Only the low 16 bits survive: 70000 is stored as 4464.
      currentScript[scriptPos++] = (byte)value;
      currentScript[scriptPos++] = (byte)(value >> 8);
   }

   private static void skipScriptBytes(int count) {
      // Negative counts move the cursor back, which writeRecord uses to rewind over bytes it has
      // just passed.
      scriptPos += count;
   }

   /**
    * Stores the shared fields into the first record whose id equals targetId. It scans headers
    * without decoding bodies and skips each non-matching body by its length plus the 2 trailing
    * bytes. The fields must already hold the values to store, as findRecord leaves them, and the
    * stored x and y come from offsetX and offsetY rather than from the script. With no match the
    * scan reaches the end and writes nothing.
    */
   public static void writeRecord(int scriptIndex, int targetId) {
      scriptPos = 0;
      int length = (currentScript = scripts[scriptIndex]).length;
      if (baseOffsets == null) {
         baseOffsets = new short[scripts.length << 1];
      }

      baseX = baseOffsets[scriptIndex << 1];
      baseY = baseOffsets[(scriptIndex << 1) + 1];

      // The outer loop never repeats, since the inner loop always falls through to the return.
      while (true) {
         while(scriptPos < length) {
            // Reads only opcode and id; the 4 offset bytes are stepped over, which leaves the
            // cursor at the body.
            skipScriptBytes(1);
            opcode = readScriptShort();
            opcodeArg = readScriptShort();
            skipScriptBytes(4);
            switch(opcode) {
            case 0:
               if (targetId == opcodeArg) {
                  // Steps back 4 bytes to the offsets; emitOp(0) writes them but then also passes
                  // 2 more bytes, which the -2 undoes so the body is written from its first byte.
                  skipScriptBytes(-4);
                  emitOp(0);
                  skipScriptBytes(-2);
                  emitOp(1);
                  return;
               }

               // 12 is the 10-byte body of five shorts plus the 2 trailing bytes; every other skip
               // follows the same sum.
               skipScriptBytes(12);
               break;
            case 1:
               skipScriptBytes(6);
               break;
            case 2:
               // Opcode 2 has no body, so decoding it just passes the trailing bytes.
               readOp(3);
               break;
            case 3:
               if (targetId == opcodeArg) {
                  skipScriptBytes(-4);
                  emitOp(0);
                  skipScriptBytes(-2);
                  emitOp(4);
                  break;
               }

               skipScriptBytes(20);
               break;
            case 4:
               if (targetId == opcodeArg) {
                  // For opcodes 4, 7, 8, 9 and 10 only the body is written, and the stored
                  // position is left as it is.
                  emitOp(5);
                  break;
               }

               skipScriptBytes(30);
               break;
            case 5:
               if (targetId == opcodeArg) {
                  skipScriptBytes(-4);
                  emitOp(0);
                  skipScriptBytes(-2);
                  emitOp(6);
                  break;
               }

               skipScriptBytes(18);
               break;
            case 6:
               if (targetId == opcodeArg) {
                  skipScriptBytes(-4);
                  emitOp(0);
                  skipScriptBytes(-2);
                  emitOp(7);
                  return;
               }

               skipScriptBytes(12);
               break;
            case 7:
               if (targetId == opcodeArg) {
                  emitOp(8);
                  break;
               }

               skipScriptBytes(28);
               break;
            case 8:
               if (targetId == opcodeArg) {
                  emitOp(9);
                  break;
               }

               skipScriptBytes(6);
               break;
            case 9:
               if (targetId == opcodeArg) {
                  emitOp(10);
                  break;
               }

               skipScriptBytes(24);
               break;
            case 10:
               if (targetId == opcodeArg) {
                  emitOp(11);
                  break;
               }

               skipScriptBytes(20);
            }

            // A matched record whose case used break ends the scan here.
            if (opcodeArg == targetId) {
               return;
            }
         }

         return;
      }
   }

   /**
    * Decodes records in order into the shared fields and stops right after the first whose id
    * equals targetId, leaving its values there for writeRecord or other readers. Without a match,
    * the fields hold whatever the last records set; an empty script reads nothing and leaves them
    * untouched.
    */
   public static void findRecord(int scriptIndex, int targetId) {
      scriptPos = 0;
      currentScript = scripts[scriptIndex];
      if (baseOffsets == null) {
         baseOffsets = new short[scripts.length << 1];
      }

      baseX = baseOffsets[scriptIndex << 1];
      baseY = baseOffsets[(scriptIndex << 1) + 1];
      int length = currentScript.length;

      while (scriptPos < length) {
         // The header comes first, then opcode n decodes with readOp(n + 1), because readOp(0) is
         // the header.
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

   /**
    * Writes the shared fields in exactly the order readOp reads them for the same op number, then
    * passes the 2 trailing bytes, so the two layouts must change together.
    */
   private static void emitOp(int op) {
      switch(op) {
      case 0:
         // Subtracts the base to get back the stored form and changes offsetX and offsetY
         // themselves; with base 10 and offsetX 25, 15 is written and offsetX stays 15.
         offsetX -= baseX;
         offsetY -= baseY;
         writeScriptShort(offsetX);
         writeScriptShort(offsetY);
         break;
      case 1:
         writeScriptShort(widgetIndex);
         writeScriptShort(frameIndex);
         writeScriptShort(visible ? 1 : 0);
         writeScriptShort(palette);
         writeScriptShort(resourceId);
         break;
      case 2:
         skipScriptBytes(2);
         break;
      case 4:
         writeScriptShort(widgetIndex);
         writeScriptShort(textId);
         writeScriptShort(visible ? 1 : 0);
         writeScriptShort(usePressedPalette ? 1 : 0);
         writeScriptShort(textAlign);
         writeScriptShort(anchorFlags);
         writeScriptShort(palette);
         writeScriptShort(pressedPalette);
         writeScriptShort(stringIndex);
         break;
      case 5:
         writeScriptShort(elemWidth);
         writeScriptShort(elemHeight);
         writeScriptShort(lineSpacing);
         writeScriptShort(widgetIndex);
         writeScriptShort(textId);
         writeScriptShort(visible ? 1 : 0);
         writeScriptShort(usePressedPalette ? 1 : 0);
         writeScriptShort(textAlign);
         writeScriptShort(anchorFlags);
         writeScriptShort(palette);
         writeScriptShort(pressedPalette);
         writeScriptShort(stringIndex);
         writeScriptShort(firstLine);
         writeScriptShort(lineCount);
         break;
      case 6:
         writeScriptShort(visible ? 1 : 0);
         writeScriptShort(elemWidth);
         writeScriptShort(elemHeight);
         // Each channel goes out as its own short, so color 0x80FF0000 writes 128, 255, 0, 0; the
         // unsigned shift keeps alpha in 0..255.
         writeScriptShort(color >>> 24);
         writeScriptShort(color >> 16 & 255);
         writeScriptShort(color >> 8 & 255);
         writeScriptShort(color & 255);
         break;
      case 7:
         writeScriptShort(widgetIndex);
         writeScriptShort(frameIndex);
         writeScriptShort(visible ? 1 : 0);
         writeScriptShort(resourceId);
         writeScriptShort(resourceId2);
         break;
      case 8:
         writeScriptShort(visible ? 1 : 0);
         writeScriptShort(elemWidth);
         writeScriptShort(elemHeight);
         writeScriptShort(color >>> 24);
         writeScriptShort(color >> 16 & 255);
         writeScriptShort(color >> 8 & 255);
         writeScriptShort(color & 255);
         writeScriptShort(endColor >>> 24);
         writeScriptShort(endColor >> 16 & 255);
         writeScriptShort(endColor >> 8 & 255);
         writeScriptShort(endColor & 255);
         // Skips the direction field and the unused field without rewriting them.
         skipScriptBytes(4);
         break;
      case 9:
         writeScriptShort(visible ? 1 : 0);
         writeScriptShort(nestedScript);
         break;
      case 10:
         writeScriptShort(triX1);
         writeScriptShort(triY1);
         writeScriptShort(triX2);
         writeScriptShort(triY2);
         writeScriptShort(triX3);
         writeScriptShort(triY3);
         writeScriptShort(color >>> 24);
         writeScriptShort(color >> 16 & 255);
         writeScriptShort(color >> 8 & 255);
         writeScriptShort(color & 255);
         writeScriptShort(visible ? 1 : 0);
         break;
      case 11:
         writeScriptShort(triX1);
         writeScriptShort(triY1);
         writeScriptShort(triX2);
         writeScriptShort(triY2);
         writeScriptShort(color >>> 24);
         writeScriptShort(color >> 16 & 255);
         writeScriptShort(color >> 8 & 255);
         writeScriptShort(color & 255);
         writeScriptShort(visible ? 1 : 0);
      }

      skipScriptBytes(2);
   }

   /**
    * Decodes one part of a record into the shared fields: op 0 is the header, and ops 1 to 11 are
    * the bodies of opcodes 0 to 10. Every body case ends by passing 2 trailing bytes, while the
    * header case returns early so the cursor lands on the body.
    */
   private static void readOp(int op) {
      switch(op) {
      case 0:
         skipScriptBytes(1);
         opcode = readScriptShort();
         opcodeArg = readScriptShort();
         offsetX = readScriptShort();
         offsetY = readScriptShort();
         // Stored positions are relative to the script's base pair, which is added here.
         offsetX += baseX;
         offsetY += baseY;
         return;
      case 1:
         widgetIndex = readScriptShort();
         frameIndex = readScriptShort();
         visible = readScriptShort() == 1;
         palette = readScriptShort();
         resourceId = readScriptShort();
         break;
      case 2:
         elemWidth = readScriptShort();
         elemHeight = readScriptShort();
         break;
      case 3:
      default:
         break;
      case 4:
         widgetIndex = readScriptShort();
         textId = readScriptShort();
         visible = readScriptShort() == 1;
         usePressedPalette = readScriptShort() == 1;
         textAlign = readScriptShort();
         anchorFlags = readScriptShort();
         palette = readScriptShort();
         pressedPalette = readScriptShort();
         stringIndex = readScriptShort();
         break;
      case 5:
         elemWidth = readScriptShort();
         elemHeight = readScriptShort();
         lineSpacing = readScriptShort();
         widgetIndex = readScriptShort();
         textId = readScriptShort();
         visible = readScriptShort() == 1;
         usePressedPalette = readScriptShort() == 1;
         textAlign = readScriptShort();
         anchorFlags = readScriptShort();
         palette = readScriptShort();
         pressedPalette = readScriptShort();
         stringIndex = readScriptShort();
         firstLine = readScriptShort();
         lineCount = readScriptShort();
         break;
      case 6:
         visible = readScriptShort() == 1;
         elemWidth = readScriptShort();
         elemHeight = readScriptShort();
         // The channels are ORed after shifting, so each stored short must be in 0..255 or it
         // spills into the next channel; 128, 255, 0, 0 gives 0x80FF0000.
         color = readScriptShort() << 24 | readScriptShort() << 16 | readScriptShort() << 8 | readScriptShort();
         // This extra short is what makes the opcode 5 body 16 bytes.
         flagSet = readScriptShort() == 1;
         break;
      case 7:
         widgetIndex = readScriptShort();
         frameIndex = readScriptShort();
         visible = readScriptShort() == 1;
         resourceId = readScriptShort();
         resourceId2 = readScriptShort();
         break;
      case 8:
         visible = readScriptShort() == 1;
         elemWidth = readScriptShort();
         elemHeight = readScriptShort();
         color = readScriptShort() << 24 | readScriptShort() << 16 | readScriptShort() << 8 | readScriptShort();
         endColor = readScriptShort() << 24 | readScriptShort() << 16 | readScriptShort() << 8 | readScriptShort();
         gradientDirection = readScriptShort();
         // The last body short is read and discarded.
         readScriptShort();
         break;
      case 9:
         visible = readScriptShort() == 1;
         nestedScript = readScriptShort();
         break;
      case 10:
         triX1 = readScriptShort();
         triY1 = readScriptShort();
         triX2 = readScriptShort();
         triY2 = readScriptShort();
         triX3 = readScriptShort();
         triY3 = readScriptShort();
         color = readScriptShort() << 24 | readScriptShort() << 16 | readScriptShort() << 8 | readScriptShort();
         visible = readScriptShort() == 1;
         break;
      case 11:
         triX1 = readScriptShort();
         triY1 = readScriptShort();
         triX2 = readScriptShort();
         triY2 = readScriptShort();
         color = readScriptShort() << 24 | readScriptShort() << 16 | readScriptShort() << 8 | readScriptShort();
         visible = readScriptShort() == 1;
      }

      skipScriptBytes(2);
   }

   /**
    * The pixel buffer is shared and grows only when a block needs more than it holds. A 10x4 block
    * fills 40 entries, and drawRGB with alpha processing uses width as the scan length.
    */
   static void drawSolidBlock(Graphics g, int color, int x, int y, int width, int height) {
      int count = width * height;
      if (pixelBuffer == null || count > pixelBuffer.length) {
         pixelBuffer = new int[count];
      }

      while(--count >= 0) {
         pixelBuffer[count] = color;
      }

      g.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
   }

   /**
    * Draws 1-pixel stripes whose channels move linearly from startColor toward endColor: direction
    * 1 steps down the rows, 0 steps across the columns, and any other value draws nothing. With
    * width 4, a channel going from 0 to 200 gets 0, 50, 100 and 150, so the end colour itself is
    * never reached. A zero height or width skips its loop, so the division never runs with a zero
    * divisor.
    */
   static void drawGradient(Graphics g, int startColor, int endColor, int x, int y, int width, int height, int direction, int span) {
      int startA = startColor >> 24 & 255;
      int startR = startColor >> 16 & 255;
      int startG = startColor >> 8 & 255;
      int startB = startColor & 255;
      int endA = endColor >> 24 & 255;
      int endR = endColor >> 16 & 255;
      int endG = endColor >> 8 & 255;
      int endB = endColor & 255;
      int step;
      if (direction == 1) {
         for(step = 0; step < height; ++step) {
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
    * Draws every record of one script, each at originX and originY plus its own offset, and only
    * when its visible flag reads 1. Reading is strictly in order, so every case must decode its
    * full body even when it draws nothing.
    */
   public static void drawScript(Graphics g, int scriptIndex, int originX, int originY) {
      if (baseOffsets == null) {
         baseOffsets = new short[scripts.length << 1];
      }

      currentScript = scripts[scriptIndex];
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
               if (palette != -1) {
                  // A palette of -1 keeps the one already selected.
                  widgets[widgetIndex].selectPalette(palette);
               }

               widgets[widgetIndex].drawFrame(g, frameIndex, x, y, 0, 0, 0);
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
            // Text comes from the strings slot when stringIndex is set and from
            // getStringAt(textId) otherwise; the record is skipped when that slot is null or
            // textId is -1.
            if (visible && (stringIndex != -1 ? strings[stringIndex] != null : textId != -1)) {
               widgets[widgetIndex].selectPalette(usePressedPalette ? pressedPalette : palette);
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
               // A value of -1 or below leaves the sprite's current line spacing in place.
               if (lineSpacing > -1) {
                  widgets[widgetIndex].lineSpacing = lineSpacing;
               }

               widgets[widgetIndex].selectPalette(usePressedPalette ? pressedPalette : palette);
               String text = stringIndex != -1 ? strings[stringIndex] : getStringAt(textId);
               // For text longer than the four-character marker and starting with it, the flag
               // picks the entry after textId; otherwise the marker is cut off using the shared
               // buffer, so "%mph 120" becomes " 120".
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
               // The anchor bits match MIDP Graphics (RIGHT 8, HCENTER 1, BOTTOM 32, VCENTER 2),
               // so the start point moves to the box's right edge or middle; with elemWidth 100
               // and HCENTER, x moves by 50.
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

               widgets[widgetIndex].drawWrappedLines(g, text, lines, x, y, firstLine, lineCount, textAlign | anchorFlags, -1);
            }
            break;
         case 5:
            readOp(6);
            if (visible) {
               drawSolidBlock(g, color, x, y, elemWidth, elemHeight);
            }
            break;
         case 6:
            // The body is still read so the cursor reaches the next record, and this record draws
            // nothing.
            readOp(7);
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
               drawGradient(g, color, endColor, x, y, elemWidth, elemHeight, gradientDirection, elemHeight);
            }
            break;
         case 8:
            readOp(9);
            if (visible && nestedScript != -1) {
               // The nested call resets the cursor and the current script, so both are saved here
               // and put back to continue with this script's next record.
               int savedPos = scriptPos;
               byte[] savedScript = scripts[scriptIndex];
               drawScript(g, nestedScript, x, y);
               scriptPos = savedPos;
               currentScript = savedScript;
            }
            break;
         case 9:
            readOp(10);
            if (visible) {
               g.setColor(color);
               // The triangle corners are offsets from the record's position.
               g.fillTriangle(x + triX1, y + triY1, x + triX2, y + triY2, x + triX3, y + triY3);
            }
            break;
         case 10:
            readOp(11);
            if (visible) {
               // g is installed as the shared graphics for the inherited drawLine call, and the
               // previous context is put back afterwards.
               Graphics savedGraphics = graphics;
               setGraphics(g);
               graphics.setColor(color);
               drawLine(x + triX1, y + triY1, x + triX2, y + triY2);
               setGraphics(savedGraphics);
            }
         }
      }

   }

   /**
    * Opens the packed data file, reads its first 29 entries as scripts and closes it; the script
    * count is fixed here.
    */
   public static void loadScripts() {
      openDataFile("/5");
      scripts = new byte[29][];

      for (int index = 0; index < 29; ++index) {
         scripts[index] = readEntry(index);
      }

      GameCanvas.closeData();
   }

   /**
    * The flag is passed to wrapText whenever wrapped text is drawn.
    */
   public static void setDebugMode(boolean enabled) {
      debugMode = enabled;
   }
}
