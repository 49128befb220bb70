import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
   private static byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   private static byte[] ihdrType = new byte[]{73, 72, 68, 82};
   private static byte[] plteType = new byte[]{80, 76, 84, 69};
   private static byte[] trnsType = new byte[]{116, 82, 78, 83};
   private static byte[] idatType = new byte[]{73, 68, 65, 84};
   private static byte[] headerTail = new byte[]{8, 3, 0, 0, 0};
   private static byte[] iendTail = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   private static byte[] zlibHeader = new byte[]{120, -100, 1};
   private static int[] crcTable = new int[256];
   public static boolean verbose = false;
   private static boolean tracing = false;
   private static int crcStateA = 0;
   private static int crcStateB = 0;
   private int cachedFrame = -1;
   private int cachedRow = -1;
   private int cachedCol = -1;
   private static final boolean disabled = false;
   private static int[] scratchBuffer = null;
   private boolean loaded = false;
   private static int savedPalette;
   static int textWidthMax;
   private static int textYAccum;
   private int bottom;
   int lineSpacing;
   private int spaceWidth;
   private int ascentOffset;
   private boolean underline = false;
   private boolean bold = false;
   private byte[] pixelBytes = null;
   private int[][] glyphMap;
   private int glyphCount;
   private int scalePercent = -1;
   private int[] boundsTmp = new int[4];
   private static short[] wrapBuffer;
   private static int textStart = -1;
   private static int textEnd = -1;
   private static int textLimit = -1;
   private static int recordCount = -1;
   private static int recordCursor = -1;
   private static int renderMode = 0;
   static int[] pixelBuffer;
   private static int[] secondaryBuffer;
   private int frameCount;
   byte[] moduleWidths;
   byte[] moduleHeights;
   private short[] polyCoords;
   private short[] polyIndex;
   byte[] partCountBytes;
   short[] partCountShorts;
   short[] frameStart;
   private byte[] rectBytes;
   private short[] rectShorts;
   private short[] frameBounds;
   byte[] imageIndexBytes;
   short[] imageIndexShorts;
   byte[] frameFlags;
   short[] partOffsetX;
   short[] partOffsetY;
   private byte[] seqLengths;
   short[] seqStart;
   private byte[] stepFrames;
   private byte[] stepTimes;
   private short[] stepOffsetX;
   private short[] stepOffsetY;
   byte[] stepFlags;
   byte[] rleData;
   int[] rleOffsets;
   int formatFlags;
   short[][] tileData;
   int[][] palettes;
   private byte[] alphaBytes;
   int paletteCount;
   private int paletteSize;
   int currentPalette;
   private boolean hasAlpha;
   private boolean hasTranslucency;
   int drawFlags;
   short colorMode;
   int indexMask;
   int indexShift;
   static int[] targetBuffer;
   static int targetWidth;
   static int targetHeight;
   static int targetMode;
   static int clipX;
   static int clipY;
   static int clipWidth;
   static int clipHeight;
   int[][][] imageCacheInts;
   Image[][] imageCache;
   int[][][] rawPixelCache;
   Image[][] frameImages;
   private static boolean useSmoothing;
   static final int[] flipMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
   private static int[] rotateMapA = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
   private static int[] rotateMapB = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
   private static int[] rotateMapC = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
   private byte[] frameKinds;
   private int[] frameColors;
   private static int boundsMinX;
   private static int boundsMinY;
   private static int boundsMaxX;
   private static int boundsMaxY;
   private static int[] tmpBounds = new int[4];
   private static boolean gcEnabled = true;
   static boolean debugOn = false;

   final void parseBytes(byte[] data, int size) {
      int pos = 0;
      if (data == null) {
         return;
      }

      try {
         if (gcEnabled) {
            System.gc();
         }

         // skip the two header bytes
         ++pos;
         ++pos;
         this.formatFlags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
         this.frameCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         if (this.frameCount > 0) {
            this.moduleWidths = new byte[this.frameCount];
            this.moduleHeights = new byte[this.frameCount];
            int shapeCount = 0;
            int coordCount = 0;
            short[][] shapeCoords = null;
            this.frameKinds = new byte[this.frameCount];
            this.frameColors = new int[this.frameCount];
            boolean hasColor = false;
            boolean hasSize = false;

            for (int frame = 0; frame < this.frameCount; ++frame) {
               boolean hasArc = false;
               boolean hasTriangle = false;
               if ((data[pos] & 255) == 0) {
                  ++pos;
                  this.frameKinds[frame] = 0;
                  hasColor = false;
                  hasSize = true;
               } else if ((data[pos] & 255) == 255) {
                  ++pos;
                  this.frameKinds[frame] = 1;
                  hasColor = true;
                  hasSize = true;
               } else if ((data[pos] & 255) == 254) {
                  ++pos;
                  this.frameKinds[frame] = 2;
                  hasColor = true;
                  hasSize = true;
               } else if ((data[pos] & 255) == 253) {
                  ++pos;
                  this.frameKinds[frame] = 5;
                  hasColor = false;
                  hasSize = true;
               } else if ((data[pos] & 255) == 252) {
                  ++pos;
                  this.frameKinds[frame] = 3;
                  hasColor = true;
                  hasSize = true;
                  hasArc = true;
               } else if ((data[pos] & 255) == 251) {
                  ++pos;
                  this.frameKinds[frame] = 4;
                  hasColor = true;
                  hasSize = true;
                  hasArc = true;
               } else if ((data[pos] & 255) == 250) {
                  ++pos;
                  this.frameKinds[frame] = 6;
                  hasColor = true;
                  hasSize = false;
                  hasTriangle = true;
               } else if ((data[pos] & 255) == 249) {
                  ++pos;
                  this.frameKinds[frame] = 7;
                  hasColor = true;
                  hasSize = false;
                  hasTriangle = true;
               }

               if (hasColor) {
                  this.frameColors[frame] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
               }

               if (hasSize) {
                  this.moduleWidths[frame] = data[pos++];
                  this.moduleHeights[frame] = data[pos++];
               }

               if (hasArc) {
                  if (shapeCoords == null) {
                     shapeCoords = new short[this.frameCount][];
                  }

                  short[] coords = new short[2];
                  coords[0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  coords[1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  shapeCoords[frame] = coords;
                  ++shapeCount;
                  coordCount += 2;
               }

               if (hasTriangle) {
                  if (shapeCoords == null) {
                     shapeCoords = new short[this.frameCount][];
                  }

                  short[] coords = new short[4];
                  coords[0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  coords[1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  coords[2] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  coords[3] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  shapeCoords[frame] = coords;
                  ++shapeCount;
                  coordCount += 4;
               }
            }

            if (shapeCount > 0) {
               this.polyCoords = new short[coordCount];
               this.polyIndex = new short[shapeCount << 1];
               int entry = 0;
               short coordPos = 0;

               for (short frame = 0; frame < this.frameCount; ++frame) {
                  int coordsPerShape;
                  if (this.frameKinds[frame] == 3 || this.frameKinds[frame] == 4) {
                     coordsPerShape = 2;
                  } else if (this.frameKinds[frame] == 6 || this.frameKinds[frame] == 7) {
                     coordsPerShape = 4;
                  } else {
                     coordsPerShape = -1;
                  }

                  if (coordsPerShape > 0) {
                     this.polyIndex[entry << 1] = frame;
                     this.polyIndex[(entry << 1) + 1] = coordPos;

                     for (int coord = 0; coord < coordsPerShape; ++coord) {
                        this.polyCoords[coordPos] = shapeCoords[frame][coord];
                        ++coordPos;
                     }

                     shapeCoords[frame] = null;
                     ++entry;
                  }
               }
            }
         }

         short partCount;
         if ((partCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
            if ((this.formatFlags & 1048576) != 0) {
               this.imageIndexShorts = new short[partCount];
            } else {
               this.imageIndexBytes = new byte[partCount];
            }

            this.partOffsetX = new short[partCount];
            this.partOffsetY = new short[partCount];
            this.frameFlags = new byte[partCount];

            for (int part = 0; part < partCount; ++part) {
               if ((this.formatFlags & 1048576) != 0) {
                  this.imageIndexShorts[part] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               } else {
                  this.imageIndexBytes[part] = data[pos++];
               }

               this.partOffsetX[part] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               this.partOffsetY[part] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               this.frameFlags[part] = data[pos++];
            }
         }

         if ((this.formatFlags & 32768) != 0) {
            short rectCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if ((this.formatFlags & 1024) == 0) {
               this.rectBytes = new byte[rectCount << 2];
               System.arraycopy(data, pos, this.rectBytes, 0, rectCount << 2);
               pos += rectCount << 2;
            } else {
               this.rectShorts = new short[rectCount << 2];
               pos = readShorts(data, pos, this.rectShorts, 0, rectCount << 2, false);
            }
         }

         short frameTotal;
         if ((frameTotal = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
            if ((this.formatFlags & 2048) != 0) {
               this.partCountShorts = new short[frameTotal];
            } else {
               this.partCountBytes = new byte[frameTotal];
            }

            this.frameStart = new short[frameTotal];
            if ((this.formatFlags & 32768) != 0) {
               this.frameBounds = new short[frameTotal + 1];
            }

            short rectPos = 0;

            for (int frame = 0; frame < frameTotal; ++frame) {
               if ((this.formatFlags & 2048) != 0) {
                  this.partCountShorts[frame] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               } else {
                  this.partCountBytes[frame] = data[pos++];
               }

               this.frameStart[frame] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               if ((this.formatFlags & 32768) != 0) {
                  this.frameBounds[frame] = rectPos;
                  rectPos += data[pos++];
               }
            }

            if ((this.formatFlags & 32768) != 0) {
               this.frameBounds[this.frameBounds.length - 1] = rectPos;
            }
         }

         short commandCount;
         if ((commandCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
            this.stepFrames = new byte[commandCount];
            this.stepTimes = new byte[commandCount];
            this.stepOffsetX = new short[commandCount];
            this.stepOffsetY = new short[commandCount];
            this.stepFlags = new byte[commandCount];

            for (int cmd = 0; cmd < commandCount; ++cmd) {
               this.stepFrames[cmd] = data[pos++];
               this.stepTimes[cmd] = data[pos++];
               this.stepOffsetX[cmd] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               this.stepOffsetY[cmd] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               this.stepFlags[cmd] = data[pos++];
            }
         }

         short sequenceCount;
         if ((sequenceCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
            this.seqLengths = new byte[sequenceCount];
            this.seqStart = new short[sequenceCount];

            for (int seq = 0; seq < sequenceCount; ++seq) {
               this.seqLengths[seq] = data[pos++];
               this.seqStart[seq] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
         }

         if (this.frameCount <= 0) {
            if (gcEnabled) {
               System.gc();
            }

            return;
         }

         if (pos < data.length) {
            short paletteFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            this.paletteCount = data[pos++] & 255;
            this.paletteSize = data[pos++] & 255;
            if (this.paletteSize == 0) {
               this.paletteSize = 256;
            }

            if (this.palettes == null) {
               this.palettes = new int[16][];
            }

            for (int palette = 0; palette < this.paletteCount; ++palette) {
               this.palettes[palette] = new int[this.paletteSize];
               if (paletteFormat == -30584) {
                  // 32-bit ARGB entries
                  for (int entry = 0; entry < this.paletteSize; ++entry) {
                     int color;
                     if (((color = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) & -16777216) != -16777216) {
                        this.hasAlpha = true;
                        if ((color & -16777216) != 0) {
                           this.hasTranslucency = true;
                        }
                     }

                     this.palettes[palette][entry] = color;
                  }
               } else if (paletteFormat == 17476) {
                  // 16-bit ARGB4444 entries
                  for (int entry = 0; entry < this.paletteSize; ++entry) {
                     short color;
                     if (((color = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) & 61440) != 61440) {
                        this.hasAlpha = true;
                        if ((color & 61440) != 0) {
                           this.hasTranslucency = true;
                        }
                     }

                     this.palettes[palette][entry] = (color & 61440) << 16 | (color & 61440) << 12 | (color & 3840) << 12 | (color & 3840) << 8 | (color & 240) << 8 | (color & 240) << 4 | (color & 15) << 4 | color & 15;
                  }
               } else if (paletteFormat == 21781) {
                  // 16-bit ARGB1555 entries
                  for (int entry = 0; entry < this.paletteSize; ++entry) {
                     short color = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     int alpha = -16777216;
                     if ((color & 32768) != 32768) {
                        alpha = 0;
                        this.hasAlpha = true;
                     }

                     int argb;
                     if ((argb = alpha | (color & 31744) << 9 | (color & 992) << 6 | (color & 31) << 3) == 16253176) {
                        argb = 16711935;
                     }

                     this.palettes[palette][entry] = argb;
                  }
               }
            }

            this.colorMode = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (this.colorMode == -22976 || this.colorMode == -24281 || this.colorMode == -23978) {
               this.hasAlpha = true;
               this.hasTranslucency = true;
            }

            if (this.colorMode == 25840 || this.colorMode == -22976) {
               int bits = this.paletteSize - 1;
               this.indexMask = 1;
               this.indexShift = 0;

               while (bits != 0) {
                  bits >>= 1;
                  this.indexMask <<= 1;
                  ++this.indexShift;
               }

               --this.indexMask;
            }

            if (this.frameCount > 0) {
               this.rleOffsets = new int[this.frameCount];
               int total = 0;
               int start = pos;

               for (int frame = 0; frame < this.frameCount; ++frame) {
                  int length;
                  if ((this.formatFlags & 128) != 0) {
                     length = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                  } else {
                     length = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  }

                  this.rleOffsets[frame] = total;
                  total += length;
                  pos += length;
               }

               pos = start;
               this.rleData = new byte[total];

               for (int frame = 0; frame < this.frameCount; ++frame) {
                  int length;
                  if ((this.formatFlags & 128) != 0) {
                     length = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                  } else {
                     length = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  }

                  System.arraycopy(data, pos, this.rleData, this.rleOffsets[frame], length);
                  pos += length;
               }
            }
         }

         if (gcEnabled) {
            System.gc();
         }

      } catch (Exception e) {
         return;
      }
   }

   final void releaseBuffers(boolean releaseAll) {
      this.alphaBytes = null;
      this.tileData = null;
      this.palettes = null;
      this.rleData = null;
      this.rleOffsets = null;
      if (gcEnabled) {
         System.gc();
      }

   }

   final int getStepTime(int seq, int index) {
      return this.stepTimes[this.seqStart[seq] + index] & 255;
   }

   final int getSequenceLength(int seq) {
      return this.seqLengths[seq] & 255;
   }

   private int getPartCount(int frame) {
      if ((this.formatFlags & 2048) != 0) {
         return this.partCountShorts[frame];
      } else {
         return this.partCountBytes[frame] & 255;
      }
   }

   final int getFrameKind(int frame) {
      return this.frameKinds[frame];
   }

   final int getModuleWidth(int frame) {
      return this.moduleWidths[frame] & 255;
   }

   final int getModuleHeight(int frame) {
      return this.moduleHeights[frame] & 255;
   }

   final int getStepOffsetX(int cmd) {
      return this.stepOffsetX[cmd];
   }

   final int getStepOffsetY(int cmd) {
      return this.stepOffsetY[cmd];
   }

   final int getFrameWidth(int frame) {
      this.computeBounds(tmpBounds, frame, 0, 0, 0);
      return tmpBounds[2] - tmpBounds[0];
   }

   final int getFrameHeight(int frame) {
      this.computeBounds(tmpBounds, frame, 0, 0, 0);
      return tmpBounds[3] - tmpBounds[1];
   }

   final int getFrameLeft(int frame) {
      this.computeBounds(tmpBounds, frame, 0, 0, 0);
      return tmpBounds[0];
   }

   final int getFrameTop(int frame) {
      this.computeBounds(tmpBounds, frame, 0, 0, 0);
      return tmpBounds[1];
   }

   final int getImageIndex(int frame, int part) {
      int index = this.frameStart[frame] + part;
      int image;
      if ((this.formatFlags & 1048576) != 0) {
         image = this.imageIndexShorts[index];
      } else {
         image = this.imageIndexBytes[index] & 255;
      }

      return image;
   }

   final int getPartOffsetX(int frame, int part) {
      int index = this.frameStart[frame] + part;
      return this.partOffsetX[index];
   }

   final int getPartOffsetY(int frame, int part) {
      int index = this.frameStart[frame] + part;
      return this.partOffsetY[index];
   }

   final int getStepFrame(int seq, int index) {
      int cmd = this.seqStart[seq] + index;
      return this.stepFrames[cmd] & 255;
   }

   final void computeBounds(int[] bounds, int frame, int x, int y, int transform) {
      boundsMinX = Integer.MAX_VALUE;
      boundsMinY = Integer.MAX_VALUE;
      boundsMaxX = Integer.MIN_VALUE;
      boundsMaxY = Integer.MIN_VALUE;
      renderMode = 1;
      this.drawFrame(null, frame, 0, 0, 0, 0, 0);
      renderMode = 0;
      bounds[0] = boundsMinX;
      bounds[1] = boundsMinY;
      bounds[2] = boundsMaxX;
      bounds[3] = boundsMaxY;
   }

   final Object getPaletteColors(int palette) {
      return palette >= 0 && palette < this.paletteCount && this.palettes != null && palette < this.palettes.length ? this.palettes[palette] : null;
   }

   final int getFrameCount() {
      if ((this.formatFlags & 2048) != 0) {
         return this.partCountShorts == null ? 0 : this.partCountShorts.length;
      } else {
         return this.partCountBytes == null ? 0 : this.partCountBytes.length;
      }
   }

   private boolean isRleReady(int frame) {
      if (this.rleOffsets == null) {
         return false;
      } else {
         return this.rleData != null;
      }
   }

   final void readFrameRect(int frame, int index, int[] rect, int reserved) {
      if (this.frameBounds != null && rect != null) {
         short first = this.frameBounds[frame];
         short next = this.frameBounds[frame + 1];
         int count;
         if ((count = next - first) > 0 && index < count) {
            int offset = first + index << 2;
            if ((this.formatFlags & 1024) != 0) {
               if (this.rectShorts != null) {
                  rect[0] = this.rectShorts[offset];
                  rect[1] = this.rectShorts[offset + 1];
                  rect[2] = this.rectShorts[offset + 2] & 65535;
                  rect[3] = this.rectShorts[offset + 3] & 65535;
                  return;
               }
            } else if (this.rectBytes != null) {
               rect[0] = this.rectBytes[offset];
               rect[1] = this.rectBytes[offset + 1];
               rect[2] = this.rectBytes[offset + 2] & 255;
               rect[3] = this.rectBytes[offset + 3] & 255;
            }

            return;
         }

         rect[0] = 0;
         rect[1] = 0;
         rect[2] = 0;
         rect[3] = 0;
      }
   }

   public static int[] acquireBuffer(int[] current) {
      if (current != null && current == pixelBuffer) {
         if (current != null && current == secondaryBuffer) {
            return null;
         } else {
            if (secondaryBuffer == null) {
               secondaryBuffer = new int[10000];
            }

            return secondaryBuffer;
         }
      } else {
         if (pixelBuffer == null) {
            pixelBuffer = new int[67200];
         }

         return pixelBuffer;
      }
   }

   final void enableDrawMask(boolean enable) {
      this.drawFlags = enable ? this.drawFlags | 1 : this.drawFlags & ~1;
   }

   private static void setTarget(int[] buffer, int width, int height, int mode) {
      targetBuffer = buffer;
      targetWidth = width;
      targetHeight = height;
      targetMode = 2;
      clipX = 0;
      clipY = 0;
      clipWidth = width;
      clipHeight = height;
   }

   final void drawFrameTransformed(Graphics g, int seq, int index, int x, int y, int flags, int offX, int offY) {
      int cmd = this.seqStart[seq] + index;
      int frame = this.stepFrames[cmd] & 255;
      int dx;
      if ((flags & 1) != 0) {
         dx = this.stepOffsetX[cmd];
      } else {
         dx = -this.stepOffsetX[cmd];
      }

      int dy;
      if ((flags & 2) != 0) {
         dy = this.stepOffsetY[cmd];
      } else {
         dy = -this.stepOffsetY[cmd];
      }

      this.drawFrame(g, frame, x - dx, y - dy, flags ^ this.stepFlags[cmd] & 15, dx, dy);
   }

   final void drawFrame(Graphics g, int frame, int x, int y, int flags, int offX, int offY) {
      int partCount = this.getPartCount(frame);
      if (renderMode == 0) {
         int palette = this.currentPalette;
         if (this.frameImages != null && this.frameImages[palette] != null && this.frameImages[palette][frame] != null
               || this.rawPixelCache != null && this.rawPixelCache[palette] != null && this.rawPixelCache[palette][frame] != null) {
            // a prerendered copy of the whole frame exists
            boolean drawn = false;
            int width = this.getFrameWidth(frame);
            int height = this.getFrameHeight(frame);
            int left = this.getFrameLeft(frame);
            int top = this.getFrameTop(frame);
            if ((flags & 1) != 0) {
               left = -left - width;
            }

            if ((flags & 2) != 0) {
               top = -top - height;
            }

            if ((flags & 4) != 0) {
               int swap = left;
               left = -top - height;
               top = swap;
            }

            int drawX = x + left;
            int drawY = y + top;
            Image image;
            if ((image = this.frameImages != null && this.frameImages[this.currentPalette] != null ? this.frameImages[this.currentPalette][frame] : null) != null) {
               int transform;
               if ((transform = flipMap[flags & 7]) == 0) {
                  g.drawImage(image, drawX, drawY, 0);
                  drawn = true;
               } else {
                  g.drawRegion(image, 0, 0, width, height, transform, drawX, drawY, 0);
                  drawn = true;
               }
            } else {
               int[] pixels;
               if ((pixels = this.getCachedPixels(frame, this.currentPalette)) != null) {
                  GameCanvas.drawRgb(g, pixels, 0, width, drawX, drawY, width, height, true, true, flags);
                  drawn = true;
               }
            }

            if (drawn) {
               partCount = -1;
            }
         }
      }

      if (partCount > 0) {
         for (int part = 0; part < partCount; ++part) {
            int index = this.frameStart[frame] + part;
            int partFlags = this.frameFlags[index] & 255;
            int child;
            if ((this.formatFlags & 1048576) != 0) {
               child = this.imageIndexShorts[index];
            } else {
               child = this.imageIndexBytes[index] & 255;
            }

            int sizeX = 0;
            int sizeY = 0;
            if ((partFlags & 16) == 0) {
               sizeX = this.getModuleWidth(child);
               sizeY = this.getModuleHeight(child);
            }

            int partTransform;
            if (((partTransform = flags ^ partFlags) & 4) != 0) {
               int swap = sizeX;
               sizeX = sizeY;
               sizeY = swap;
            }

            int partX;
            if ((flags & 1) != 0) {
               partX = -(this.partOffsetX[index] + sizeX);
            } else {
               partX = this.partOffsetX[index];
            }

            int partY;
            if ((flags & 2) != 0) {
               partY = -(this.partOffsetY[index] + sizeY);
            } else {
               partY = this.partOffsetY[index];
            }

            if (GameCanvas.isEffectEnabled(11)) {
               int scale;
               partX = (scale = GameCanvas.effectParams[11][1]) * partX / 100;
               partY = scale * partY / 100;
            }

            int px = x + partX;
            int py = y + partY;
            if ((partTransform & 16) != 0) {
               this.drawFrame(g, child, px, py, partTransform & 15, offX, offY);
            } else {
               int transform = partTransform & 15;
               int width = this.getModuleWidth(child);
               int height = this.getModuleHeight(child);
               int srcWidth = width;
               int srcHeight = height;
               if ((transform & 4) != 0) {
                  width = height;
                  height = srcWidth;
               }

               if (this.frameKinds[child] != 0 && g != null) {
                  g.setColor(this.frameColors[child]);
                  if (GameCanvas.isEffectEnabled(11)) {
                     int scale = GameCanvas.effectParams[11][1];
                     width = width * scale / 100;
                     height = height * scale / 100;
                  }

                  switch (this.frameKinds[child]) {
                     case 1:
                        --width;
                        --height;
                        GameCanvas.drawRect(px, py, width, height);
                        break;
                     case 2:
                        if ((this.frameColors[child] & -16777216) != -16777216 && (this.frameColors[child] & -16777216) != 0) {
                           GameCanvas.fillColorBuffer(this.frameColors[child]);
                           GameCanvas.fillRectClipped(g, px, py, width, height);
                        } else {
                           GameCanvas.fillRect(g, px, py, width, height);
                        }
                        break;
                     case 3:
                     case 4: {
                        int polyPos;
                        if ((polyPos = this.findPolyIndex(child)) != -1) {
                           int startAngle = this.polyCoords[polyPos];
                           int arcAngle = this.polyCoords[polyPos + 1];
                           if ((transform & 1) != 0) {
                              startAngle = 90 - startAngle;
                           }

                           if ((transform & 2) != 0) {
                              startAngle = -startAngle;
                              arcAngle = -arcAngle;
                           }

                           if ((transform & 4) != 0) {
                              startAngle -= 90;
                           }

                           if (this.frameKinds[child] == 3) {
                              g.drawArc(px, py, width, height, startAngle, arcAngle);
                           } else {
                              g.fillArc(px, py, width, height, startAngle, arcAngle);
                           }
                        }
                        break;
                     }
                     case 6:
                     case 7: {
                        int polyPos;
                        if ((polyPos = this.findPolyIndex(child)) != -1) {
                           short ax = this.polyCoords[polyPos];
                           short ay = this.polyCoords[polyPos + 1];
                           short bx = this.polyCoords[polyPos + 2];
                           short by = this.polyCoords[polyPos + 3];
                           if (this.frameKinds[child] == 6) {
                              g.drawLine(px, py, px + ax, py + ay);
                              g.drawLine(px + ax, py + ay, px + bx, py + by);
                              g.drawLine(px, py, px + bx, py + by);
                           } else {
                              g.fillTriangle(px, py, px + ax, py + ay, px + bx, py + by);
                           }
                        }
                        break;
                     }
                     default:
                        break;
                  }
               } else if (renderMode == 1) {
                  if (px < boundsMinX) {
                     boundsMinX = px;
                  }

                  if (py < boundsMinY) {
                     boundsMinY = py;
                  }

                  if (px + width > boundsMaxX) {
                     boundsMaxX = px + width;
                  }

                  if (py + height > boundsMaxY) {
                     boundsMaxY = py + height;
                  }
               } else if (this.frameKinds[child] == 0 && width > 0 && height > 0) {
                  if (GameCanvas.hasGraphics(g)) {
                     int visibleX = GameCanvas.clipLeft(g);
                     int visibleY = GameCanvas.clipTop(g);
                     int visibleWidth = GameCanvas.clipWidth(g);
                     int visibleHeight = GameCanvas.clipHeight(g);
                     if (GameCanvas.isEffectEnabled(11)) {
                        int scale = GameCanvas.effectParams[11][1];
                        int scaledWidth = width * scale / 100;
                        int scaledHeight = height * scale / 100;
                        if (px + scaledWidth < visibleX || py + scaledHeight < visibleY || px >= visibleX + visibleWidth || py >= visibleY + visibleHeight) {
                           continue;
                        }
                     } else if (px + width < visibleX || py + height < visibleY || px >= visibleX + visibleWidth || py >= visibleY + visibleHeight) {
                        continue;
                     }
                  }

                  int[] pixels = null;
                  Image cached = null;
                  if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
                     cached = this.imageCache[this.currentPalette][child];
                  }

                  if (this.imageCacheInts != null && this.imageCacheInts[this.currentPalette] != null) {
                     pixels = this.imageCacheInts[this.currentPalette][child];
                  }

                  boolean pixelAlpha = this.hasAlpha;
                  if ((this.drawFlags & 1) != 0) {
                     if (pixels == null) {
                        pixels = this.decodeFrame(child);
                     }

                     if (GameCanvas.enabled && (GameCanvas.flags & 3552) != 0) {
                        if ((pixels = GameCanvas.applyEffects(g, pixels, px, py, srcWidth, srcHeight, transform, pixelAlpha, this.hasTranslucency)) == null) {
                           continue;
                        }

                        pixelAlpha = GameCanvas.blendFlag;
                        width = GameCanvas.srcWidth;
                        height = GameCanvas.srcHeight;
                        transform = 0;
                        srcWidth = width;
                        srcHeight = height;
                     }

                     if (this.queueDraw(pixels, px, py, width, height, transform, 0, 0)) {
                        GameCanvas.drawRgb(g, pixels, 0, srcWidth, px, py, srcWidth, srcHeight, pixelAlpha, pixelAlpha, transform);
                     }
                  } else if (cached == null) {
                     int[] source = pixels;
                     if (pixels == null) {
                        source = this.decodeFrame(child);
                     }

                     if (source != null) {
                        if (GameCanvas.enabled && (GameCanvas.flags & 3552) != 0) {
                           if ((source = GameCanvas.applyEffects(g, source, px, py, srcWidth, srcHeight, transform, pixelAlpha, this.hasTranslucency)) == null) {
                              continue;
                           }

                           pixelAlpha = GameCanvas.blendFlag;
                           int effectWidth = GameCanvas.srcWidth;
                           int effectHeight = GameCanvas.srcHeight;
                           transform = 0;
                           srcWidth = effectWidth;
                           srcHeight = effectHeight;
                        }

                        GameCanvas.drawRgb(g, source, 0, srcWidth, px, py, srcWidth, srcHeight, pixelAlpha, pixelAlpha, transform);
                     }
                  } else if (GameCanvas.enabled && (GameCanvas.flags & 3552) != 0) {
                     int[] scaled;
                     if ((scaled = GameCanvas.getScaledPixels(g, cached, px, py, srcWidth, srcHeight, transform, pixelAlpha, this.hasTranslucency)) != null) {
                        boolean scaledAlpha = GameCanvas.blendFlag;
                        int scaledWidth = GameCanvas.srcWidth;
                        int scaledHeight = GameCanvas.srcHeight;
                        GameCanvas.drawRgb(g, scaled, 0, scaledWidth, px, py, scaledWidth, scaledHeight, scaledAlpha, true, 0);
                     }
                  } else {
                     int imageWidth = cached.getWidth();
                     int imageHeight = cached.getHeight();
                     if (targetBuffer != null) {
                        int[] buffer = acquireBuffer(null);
                        GameCanvas.getImagePixels(cached, buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                        GameCanvas.drawRgb(g, buffer, 0, imageWidth, px, py, imageWidth, imageHeight, pixelAlpha, pixelAlpha, transform);
                     } else if (this.queueDraw(cached, px, py, imageWidth, imageHeight, flipMap[transform & 7], 0, 0)) {
                        if (flipMap[transform & 7] == 0) {
                           g.drawImage(cached, px, py, 0);
                        } else {
                           g.drawRegion(cached, 0, 0, imageWidth, imageHeight, flipMap[transform & 7], px, py, 0);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   final void drawFrameScaled(Graphics g, int frame, int x, int y, int flags, int scale) {
      GameCanvas.enableEffect(11, false);
      GameCanvas.effectParams[11][1] = scale;
      this.drawFrame(g, frame, x, y, flags, 0, 0);
      GameCanvas.disableEffect(11, false);
   }

   static void blitClipped(int[] dest, int destWidth, int destHeight, int blendMode, int x, int y, int[] src, int srcWidth, int srcHeight, int copyMode, int transform) {
      if (srcWidth > 0 && srcHeight > 0) {
         if ((transform & 4) != 0) {
            int swap = srcWidth;
            srcWidth = srcHeight;
            srcHeight = swap;
         }

         int minX = x > 0 ? x : 0;
         int maxX = x + srcWidth < destWidth ? x + srcWidth : destWidth;
         int minY = y > 0 ? y : 0;
         int maxY = y + srcHeight < destHeight ? y + srcHeight : destHeight;
         int x0 = minX > clipX ? minX : clipX;
         int x1 = maxX < clipX + clipWidth ? maxX : clipX + clipWidth;
         int y0 = minY > clipY ? minY : clipY;
         int y1 = maxY < clipY + clipHeight ? maxY : clipY + clipHeight;
         if (x0 <= x1 && y0 <= y1) {
            int spanX = x1 - x0;
            int spanY = y1 - y0;
            int srcSkip = srcWidth - spanX;
            int destStep = 0;
            int destSkip = 0;
            int destPos = 0;
            int srcPos = 0;
            int mode;
            if (((mode = transform & 7) & 4) != 0) {
               int swap = spanX;
               spanX = spanY;
               spanY = swap;
               swap = srcWidth;
               srcWidth = srcHeight;
               srcHeight = swap;
               srcSkip = srcWidth - spanX;
            }

            if (mode == 0) {
               destStep = 1;
               destSkip = destWidth - spanX;
               destPos = y0 * destWidth + x0 - 1;
               srcPos = (y0 - y) * srcWidth + (x0 - x) - 1;
            } else if (mode == 1) {
               destStep = -1;
               destSkip = destWidth + spanX;
               destPos = y0 * destWidth + x1;
               srcPos = (y0 - y) * srcWidth + (srcWidth - (x1 - x)) - 1;
            } else if (mode == 2) {
               destStep = 1;
               destSkip = -(destWidth + spanX);
               destPos = (y1 - 1) * destWidth + x0 - 1;
               srcPos = (srcHeight - (y1 - y)) * srcWidth + (x0 - x) - 1;
            } else if (mode == 3) {
               destStep = -1;
               destSkip = -(destWidth - spanX);
               destPos = (y1 - 1) * destWidth + x1;
               srcPos = (srcHeight - (y1 - y)) * srcWidth + (srcWidth - (x1 - x)) - 1;
            } else if (mode == 4) {
               destStep = destWidth;
               destSkip = -(destWidth * spanX) - 1;
               destPos = (y0 - 1) * destWidth + x1 - 1;
               srcPos = (srcHeight - (x1 - x)) * srcWidth + (y0 - y) - 1;
            } else if (mode == 5) {
               destStep = -destWidth;
               destSkip = destWidth * spanX - 1;
               destPos = y1 * destWidth + x1 - 1;
               srcPos = (srcHeight - (x1 - x)) * srcWidth + (srcWidth - (y1 - y)) - 1;
            } else if (mode == 6) {
               destStep = destWidth;
               destSkip = -(destWidth * spanX) + 1;
               destPos = (y0 - 1) * destWidth + x0;
               srcPos = (x0 - x) * srcWidth + (y0 - y) - 1;
            } else if (mode == 7) {
               destStep = -destWidth;
               destSkip = destWidth * spanX + 1;
               destPos = y1 * destWidth + x0;
               srcPos = (x0 - x) * srcWidth + (srcWidth - (y1 - y)) - 1;
            }

            int rows = spanY;
            if (copyMode == 0) {
               while (--rows >= 0) {
                  int cols = spanX;

                  while (--cols >= 0) {
                     destPos += destStep;
                     ++srcPos;
                     dest[destPos] = src[srcPos];
                  }

                  destPos += destSkip;
                  srcPos += srcSkip;
               }
            } else if (copyMode == 1) {
               while (--rows >= 0) {
                  int cols = spanX;

                  while (--cols >= 0) {
                     destPos += destStep;
                     ++srcPos;
                     if ((src[srcPos] & -16777216) != 0) {
                        dest[destPos] = src[srcPos];
                     }
                  }

                  destPos += destSkip;
                  srcPos += srcSkip;
               }
            } else if (blendMode == 0) {
               while (--rows >= 0) {
                  int cols = spanX;

                  while (--cols >= 0) {
                     destPos += destStep;
                     ++srcPos;
                     int alpha;
                     if ((alpha = src[srcPos] >>> 24) == 255) {
                        dest[destPos] = src[srcPos];
                        continue;
                     }

                     if (alpha != 0) {
                        int rb = dest[destPos] & 16711935;
                        int blendedRb = -16777216 | rb + (((src[srcPos] & 16711935) - rb) * alpha >> 8) & 16711935;
                        int green = dest[destPos] & 65280;
                        dest[destPos] = blendedRb | green + (((src[srcPos] & 65280) - green) * alpha >> 8) & 65280;
                     }
                  }

                  destPos += destSkip;
                  srcPos += srcSkip;
               }
            } else {
               while (--rows >= 0) {
                  int cols = spanX;

                  while (--cols >= 0) {
                     destPos += destStep;
                     ++srcPos;
                     int destAlpha = dest[destPos] >>> 24;
                     int srcAlpha = src[srcPos] >>> 24;
                     if (destAlpha != 0 && srcAlpha != 255) {
                        if (srcAlpha != 0) {
                           if (destAlpha == 255) {
                              int rb = dest[destPos] & 16711935;
                              int blendedRb = -16777216 | rb + (((src[srcPos] & 16711935) - rb) * srcAlpha >> 8) & 16711935;
                              int green = dest[destPos] & 65280;
                              dest[destPos] = blendedRb | green + (((src[srcPos] & 65280) - green) * srcAlpha >> 8) & 65280;
                              continue;
                           }

                           int outAlpha;
                           if ((outAlpha = 65025 - (255 - destAlpha) * (255 - srcAlpha) >> 8) == 0) {
                              dest[destPos] = 0;
                              continue;
                           }

                           int weight = (255 - srcAlpha) * destAlpha;
                           int red = ((src[srcPos] >> 16 & 255) * srcAlpha + (weight * (dest[destPos] >> 16 & 255) >> 8)) / outAlpha;
                           int green = ((src[srcPos] >> 8 & 255) * srcAlpha + (weight * (dest[destPos] >> 8 & 255) >> 8)) / outAlpha;
                           int blue = ((src[srcPos] & 255) * srcAlpha + (weight * (dest[destPos] & 255) >> 8)) / outAlpha;
                           if (red > 255) {
                              red = 255;
                           }

                           if (green > 255) {
                              green = 255;
                           }

                           if (blue > 255) {
                              blue = 255;
                           }

                           dest[destPos] = outAlpha << 24 | red << 16 | green << 8 | blue;
                        }

                        continue;
                     }

                     dest[destPos] = src[srcPos];
                  }

                  destPos += destSkip;
                  srcPos += srcSkip;
               }
            }
         }
      }
   }

   static void fillAlphaRect(int[] dest, int destWidth, int destHeight, int blendMode, int x, int y, int width, int height, int color) {
      if (width > 0 && height > 0) {
         int minX = x > 0 ? x : 0;
         int maxX = x + width < destWidth ? x + width : destWidth;
         int minY = y > 0 ? y : 0;
         int maxY = y + height < destHeight ? y + height : destHeight;
         int x0 = minX > clipX ? minX : clipX;
         int x1 = maxX < clipX + clipWidth ? maxX : clipX + clipWidth;
         int y0 = minY > clipY ? minY : clipY;
         int y1 = maxY < clipY + clipHeight ? maxY : clipY + clipHeight;
         if (x0 <= x1 && y0 <= y1) {
            int alpha;
            if ((alpha = color >>> 24) == 0) {
               return;
            }

            int spanX = x1 - x0;
            int spanY = y1 - y0;
            int rowSkip = destWidth - spanX;
            int pos = y0 * destWidth + x0 - 1;
            int rows = spanY;
            if (alpha == 255) {
               while (--rows >= 0) {
                  int cols = spanX;

                  while (--cols >= 0) {
                     ++pos;
                     dest[pos] = color;
                  }

                  pos += rowSkip;
               }
            } else {
               int colorRb = color & 16711935;
               int colorG = color & 65280;
               if (blendMode == 0) {
                  int inverse = 255 - alpha;

                  while (--rows >= 0) {
                     int cols = spanX;

                     while (--cols >= 0) {
                        ++pos;
                        dest[pos] = (-16777216 | colorRb + (((dest[pos] & 16711935) - colorRb) * inverse >> 8) & 16711935)
                              | colorG + (((dest[pos] & 65280) - colorG) * inverse >> 8) & 65280;
                     }

                     pos += rowSkip;
                  }
               } else {
                  while (--rows >= 0) {
                     int cols = spanX;

                     while (--cols >= 0) {
                        ++pos;
                        int destAlpha;
                        if ((destAlpha = dest[pos] >>> 24) == 0) {
                           dest[pos] = color;
                           continue;
                        }

                        if (destAlpha == 255) {
                           int inverse = 255 - alpha;
                           dest[pos] = (-16777216 | colorRb + (((dest[pos] & 16711935) - colorRb) * inverse >> 8) & 16711935)
                                 | colorG + (((dest[pos] & 65280) - colorG) * inverse >> 8) & 65280;
                           continue;
                        }

                        int outAlpha;
                        if ((outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8) == 0) {
                           dest[pos] = 0;
                           continue;
                        }

                        int weight = (255 - alpha) * destAlpha;
                        int red = ((color >> 16 & 255) * alpha + (weight * (dest[pos] >> 16 & 255) >> 8)) / outAlpha;
                        int green = ((color >> 8 & 255) * alpha + (weight * (dest[pos] >> 8 & 255) >> 8)) / outAlpha;
                        int blue = ((color & 255) * alpha + (weight * (dest[pos] & 255) >> 8)) / outAlpha;
                        if (red > 255) {
                           red = 255;
                        }

                        if (green > 255) {
                           green = 255;
                        }

                        if (blue > 255) {
                           blue = 255;
                        }

                        dest[pos] = outAlpha << 24 | red << 16 | green << 8 | blue;
                     }

                     pos += rowSkip;
                  }
               }
            }
         }
      }
   }

   static void drawRectOutline(int[] dest, int destWidth, int destHeight, int blendMode, int x, int y, int width, int height, int color) {
      drawLine(dest, destWidth, destHeight, blendMode, x, y, x + width, y, color);
      drawLine(dest, destWidth, destHeight, blendMode, x, y, x, y + height, color);
      drawLine(dest, destWidth, destHeight, blendMode, x + width, y, x + width, y + height, color);
      drawLine(dest, destWidth, destHeight, blendMode, x, y + height, x + width, y + height, color);
   }

   static void drawLine(int[] dest, int destWidth, int destHeight, int blendMode, int x0, int y0, int x1, int y1, int color) {
      int alpha;
      if ((alpha = color >>> 24) == 0) {
         return;
      }

      int minX = clipX > 0 ? clipX : 0;
      int maxX = clipX + clipWidth < destWidth ? clipX + clipWidth : destWidth;
      int minY = clipY > 0 ? clipY : 0;
      int maxY = clipY + clipHeight < destHeight ? clipY + clipHeight : destHeight;
      --maxX;
      --maxY;
      if ((x0 > x1 ? x0 : x1) >= minX && (x0 < x1 ? x0 : x1) <= maxX && (y0 > y1 ? y0 : y1) >= minY
            && (y0 < y1 ? y0 : y1) <= maxY) {
         int dx = x1 - x0;
         int dy = y1 - y0;
         boolean steep = false;
         if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
            // walk along y: swap the axes
            steep = true;
            int swap = x0;
            x0 = y0;
            y0 = swap;
            swap = x1;
            x1 = y1;
            y1 = swap;
            swap = minX;
            minX = minY;
            minY = swap;
            swap = maxX;
            maxX = maxY;
            maxY = swap;
         }

         if (x0 > x1) {
            int swap = x0;
            x0 = x1;
            x1 = swap;
            swap = y0;
            y0 = y1;
            y1 = swap;
         }

         int deltaX = x1 - x0;
         int deltaY = y1 - y0 < 0 ? -(y1 - y0) : y1 - y0;
         int error = deltaX / 2;
         int stepY = y0 < y1 ? 1 : -1;
         if (x0 < minX) {
            for (int skip = x0; skip < minX; ++skip) {
               if ((error -= deltaY) < 0) {
                  y0 += stepY;
                  error += deltaX;
               }
            }

            x0 = minX;
         }

         while (y0 < minY || y0 > maxY) {
            ++x0;
            if ((error -= deltaY) < 0) {
               y0 += stepY;
               error += deltaX;
            }
         }

         int count = (x1 < maxX ? x1 : maxX) - (x0 - 1);
         int pos;
         int step;
         int rowStep;
         if (steep) {
            pos = x0 * destWidth + y0;
            step = destWidth;
            rowStep = stepY;
         } else {
            pos = y0 * destWidth + x0;
            step = 1;
            rowStep = stepY > 0 ? destWidth : -destWidth;
         }

         if (alpha == 255) {
            while (--count >= 0) {
               dest[pos] = color;
               pos += step;
               if ((error -= deltaY) < 0) {
                  y0 += stepY;
                  pos += rowStep;
                  error += deltaX;
                  if (y0 >= minY) {
                     if (y0 > maxY) {
                        return;
                     }

                     continue;
                  }

                  return;
               }
            }

            return;
         }

         if (blendMode == 0) {
            while (--count >= 0) {
               int rb = dest[pos] & 16711935;
               int blendedRb = -16777216 | rb + (((color & 16711935) - rb) * alpha >> 8) & 16711935;
               int green = dest[pos] & 65280;
               dest[pos] = blendedRb | green + (((color & 65280) - green) * alpha >> 8) & 65280;
               pos += step;
               if ((error -= deltaY) >= 0) {
                  continue;
               }

               y0 += stepY;
               pos += rowStep;
               error += deltaX;
               if (y0 < minY || y0 > maxY) {
                  break;
               }
            }

            return;
         }

         while (--count >= 0) {
            int destAlpha;
            if ((destAlpha = dest[pos] >>> 24) == 0) {
               dest[pos] = color;
            } else if (destAlpha == 255) {
               int rb = dest[pos] & 16711935;
               int blendedRb = -16777216 | rb + (((color & 16711935) - rb) * alpha >> 8) & 16711935;
               int green = dest[pos] & 65280;
               dest[pos] = blendedRb | green + (((color & 65280) - green) * alpha >> 8) & 65280;
            } else {
               int outAlpha;
               if ((outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8) == 0) {
                  dest[pos] = 0;
               } else {
                  int weight = (255 - alpha) * destAlpha;
                  int red = ((color >> 16 & 255) * alpha + (weight * (dest[pos] >> 16 & 255) >> 8)) / outAlpha;
                  int green = ((color >> 8 & 255) * alpha + (weight * (dest[pos] >> 8 & 255) >> 8)) / outAlpha;
                  int blue = ((color & 255) * alpha + (weight * (dest[pos] & 255) >> 8)) / outAlpha;
                  if (red > 255) {
                     red = 255;
                  }

                  if (green > 255) {
                     green = 255;
                  }

                  if (blue > 255) {
                     blue = 255;
                  }

                  dest[pos] = outAlpha << 24 | red << 16 | green << 8 | blue;
               }
            }

            pos += step;
            if ((error -= deltaY) < 0) {
               y0 += stepY;
               pos += rowStep;
               error += deltaX;
               if (y0 >= minY && y0 <= maxY) {
                  continue;
               }

               break;
            }
         }
      }
   }

   final void renderPalette(int palette, int first, int last, int reserved) {
      this.ensureCache(palette);
      if (this.frameCount == 0) {
         return;
      }

      if (last == -1) {
         last = this.frameCount - 1;
      }

      int previous = this.currentPalette;
      this.currentPalette = palette;
      if (gcEnabled) {
         System.gc();
      }

      for (int frame = first; frame <= last; ++frame) {
         if (this.frameKinds[frame] == 0) {
            int width = this.getModuleWidth(frame);
            int height = this.getModuleHeight(frame);
            int[] pixels;
            if (width > 0 && height > 0 && (pixels = this.decodeFrame(frame)) != null) {
               this.cacheFrame(pixels, width, height, palette, frame);
            }
         }
      }

      if (gcEnabled) {
         System.gc();
      }

      this.currentPalette = previous;
      if (gcEnabled) {
         System.gc();
      }
   }

   public void cacheFrame(int[] pixels, int width, int height, int palette, int frame) {
      int size = width * height;
      if ((this.drawFlags & 1) != 0) {
         if (this.imageCacheInts[palette][frame] == null || this.imageCacheInts[palette][frame].length != size) {
            this.imageCacheInts[palette][frame] = new int[size];
         }

         System.arraycopy(pixels, 0, this.imageCacheInts[palette][frame], 0, size);
      } else {
         boolean translucent = false;

         for (int i = 0; i < size; ++i) {
            if ((pixels[i] & -16777216) != -16777216) {
               translucent = true;
               break;
            }
         }

         this.imageCache[palette][frame] = GameCanvas.createImage(pixels, width, height, translucent);
      }

   }

   final void cacheModuleImages(int palette, int frame, int depth) {
      boolean wasGcEnabled = gcEnabled;
      if (gcEnabled) {
         System.gc();
         gcEnabled = false;
      }

      int partCount = this.getPartCount(frame);

      for (int part = 0; part < partCount; ++part) {
         int image = this.getImageIndex(frame, part);
         int partFlags;
         if (((partFlags = this.frameFlags[this.frameStart[frame] + part] & 255) & 16) != 0) {
            this.cacheModuleImages(palette, image, depth);
         } else {
            Image cached;
            if (this.imageCache != null && palette >= 0 && palette < this.imageCache.length && this.imageCache[palette] != null && image >= 0 && image < this.imageCache[palette].length) {
               cached = this.imageCache[palette][image];
            } else {
               cached = null;
            }

            if (cached == null) {
               this.renderPalette(palette, image, image, -1);
            }
         }
      }

      gcEnabled = wasGcEnabled;
      if (wasGcEnabled) {
         System.gc();
      }

   }

   private void ensureCache(int palette) {
      if ((this.drawFlags & 1) != 0) {
         if (this.imageCacheInts == null) {
            this.imageCacheInts = new int[this.paletteCount][][];
         }

         if (this.imageCacheInts[palette] == null) {
            this.imageCacheInts[palette] = new int[this.frameCount][];
         }
      } else {
         if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount][];
         }

         if (this.imageCache[palette] == null) {
            this.imageCache[palette] = new Image[this.frameCount];
         }
      }

   }

   private int findPolyIndex(int frame) {
      if (this.polyIndex != null) {
         for (int i = 0; i < this.polyIndex.length; i += 2) {
            if (this.polyIndex[i] == frame) {
               return this.polyIndex[i + 1];
            }
         }
      }

      return -1;
   }

   void cacheImages(int palette, int first, int last) {
      int count = this.getFrameCount();
      if (last == -1 || last >= count) {
         last = count - 1;
      }

      if ((this.drawFlags & 1) != 0) {
         if (this.rawPixelCache == null) {
            this.rawPixelCache = new int[this.paletteCount][][];
         }

         if (this.rawPixelCache[palette] == null) {
            this.rawPixelCache[palette] = new int[count][];
         }

         for (int frame = first; frame <= last; ++frame) {
            this.rawPixelCache[palette][frame] = this.renderFrameToArray(frame, palette, null);
         }

      } else {
         if (this.frameImages == null) {
            this.frameImages = new Image[this.paletteCount][];
         }

         if (this.frameImages[palette] == null) {
            this.frameImages[palette] = new Image[count];
         }

         for (int frame = first; frame <= last; ++frame) {
            this.frameImages[palette][frame] = this.createImage(frame, palette);
         }

      }
   }

   final Image createImage(int frame, int palette) {
      int width = this.getFrameWidth(frame);
      int height = this.getFrameHeight(frame);
      if (width != 0 && height != 0) {
         int[] pixels;
         if ((pixels = this.renderFrameToArray(frame, palette, null)) == null) {
            return null;
         } else {
            return GameCanvas.createImage(pixels, width, height, useSmoothing);
         }
      } else {
         return null;
      }
   }

   final int[] renderFrameToArray(int frame, int palette, int[] target) {
      int width = this.getFrameWidth(frame);
      int height = this.getFrameHeight(frame);
      int size = width * height;
      if (width != 0 && height != 0) {
         int[] pixels = new int[size];
         int previous = this.currentPalette;
         this.currentPalette = palette;
         setTarget(pixels, width, height, 2);
         Graphics graphics = GameCanvas.graphics;
         int drawX = -this.getFrameLeft(frame);
         int drawY = -this.getFrameTop(frame);
         this.drawFrame(graphics, frame, drawX, drawY, 0, 0, 0);
         setTarget(null, 0, 0, 2);
         useSmoothing = true;
         this.currentPalette = previous;
         return pixels;
      } else {
         return null;
      }
   }

   final int[] getCachedPixels(int frame, int palette) {
      return this.rawPixelCache != null && this.rawPixelCache[palette] != null ? this.rawPixelCache[palette][frame] : null;
   }

   private int[] decodeFrame(int frame) {
      if (this.isRleReady(frame)) {
         if (this.decodeRle(this.rleData, this.rleOffsets[frame], this.getModuleWidth(frame), this.getModuleHeight(frame))) {
            return pixelBuffer;
         }
      }

      return null;
   }

   private boolean decodeRle(byte[] data, int pos, int width, int height) {
      int out = 0;
      int count = width * height;
      if (pixelBuffer == null) {
         pixelBuffer = new int[67200];
      }

      if (this.palettes == null) {
         return false;
      }

      int[] palette;
      if ((palette = this.palettes[this.currentPalette]) == null) {
         return false;
      }

      if (this.colorMode == 25840) {
         while (out < count) {
            int value = data[pos++] & 255;
            int color = palette[value & this.indexMask];
            int run = value >> this.indexShift;

            while (run-- >= 0) {
               pixelBuffer[out++] = color;
            }
         }
      } else if (this.colorMode == 10225) {
         while (out < count) {
            int value;
            if ((value = data[pos++] & 255) > 127) {
               int color = palette[data[pos++] & 255];
               value -= 128;

               while (value-- > 0) {
                  pixelBuffer[out++] = color;
               }

               continue;
            }

            pixelBuffer[out++] = palette[value];
         }
      } else if (this.colorMode == 22258) {
         --pos;
         --out;
         --count;

         while (out < count) {
            ++pos;
            int value;
            if ((value = data[pos]) < 0) {
               value += 128;

               do {
                  ++out;
                  ++pos;
                  pixelBuffer[out] = palette[data[pos] & 255];
               } while (--value > 0);

               continue;
            }

            ++pos;
            int color = palette[data[pos] & 255];

            do {
               ++out;
               pixelBuffer[out] = color;
            } while (--value > 0);
         }
      } else if (this.colorMode == 5632) {
         int bytes = count + ((count & 1) == 0 ? 0 : 2) >> 1;

         while (--bytes >= 0) {
            byte packed = data[pos++];
            pixelBuffer[out++] = palette[packed >> 4 & 15];
            pixelBuffer[out++] = palette[packed & 15];
         }
      } else if (this.colorMode == 1024) {
         int bytes = count + ((count & 3) == 0 ? 0 : 4) >> 2;

         while (--bytes >= 0) {
            byte packed = data[pos++];
            pixelBuffer[out++] = palette[packed >> 6 & 3];
            pixelBuffer[out++] = palette[packed >> 4 & 3];
            pixelBuffer[out++] = palette[packed >> 2 & 3];
            pixelBuffer[out++] = palette[packed & 3];
         }
      } else if (this.colorMode == 512) {
         int bytes = count + ((count & 7) == 0 ? 0 : 8) >> 3;

         while (--bytes >= 0) {
            byte packed = data[pos++];
            pixelBuffer[out++] = palette[packed >> 7 & 1];
            pixelBuffer[out++] = palette[packed >> 6 & 1];
            pixelBuffer[out++] = palette[packed >> 5 & 1];
            pixelBuffer[out++] = palette[packed >> 4 & 1];
            pixelBuffer[out++] = palette[packed >> 3 & 1];
            pixelBuffer[out++] = palette[packed >> 2 & 1];
            pixelBuffer[out++] = palette[packed >> 1 & 1];
            pixelBuffer[out++] = palette[packed & 1];
         }
      } else if (this.colorMode == 22018) {
         while (--count >= 0) {
            pixelBuffer[out++] = palette[data[pos++] & 255];
         }
      } else if (this.colorMode == -22976) {
         while (out < count) {
            int value = data[pos++] & 255;
            int color = palette[value & this.indexMask];
            int run = value >> this.indexShift;

            while (run-- >= 0) {
               pixelBuffer[out++] = color;
            }
         }

         // separate alpha channel follows the color data
         int alphaPos = 0;

         while (alphaPos < count) {
            int alpha;
            if ((alpha = data[pos++] & 255) == 254) {
               int run = data[pos++] & 255;
               int runAlpha = data[pos++] & 255;

               while (run-- > 0) {
                  pixelBuffer[alphaPos] = runAlpha << 24 | pixelBuffer[alphaPos] & 16777215;
                  ++alphaPos;
               }

               continue;
            }

            pixelBuffer[alphaPos] = alpha << 24 | pixelBuffer[alphaPos] & 16777215;
            ++alphaPos;
         }
      } else if (this.colorMode == -24281) {
         while (out < count) {
            int value;
            if ((value = data[pos++] & 255) > 127) {
               int color = palette[data[pos++] & 255];
               value -= 128;

               while (value-- > 0) {
                  pixelBuffer[out++] = color;
               }

               continue;
            }

            pixelBuffer[out++] = palette[value];
         }

         int alphaPos = 0;

         while (alphaPos < count) {
            int alpha;
            if ((alpha = data[pos++] & 255) == 254) {
               int run = data[pos++] & 255;
               int runAlpha = data[pos++] & 255;

               while (run-- > 0) {
                  pixelBuffer[alphaPos] = runAlpha << 24 | pixelBuffer[alphaPos] & 16777215;
                  ++alphaPos;
               }

               continue;
            }

            pixelBuffer[alphaPos] = alpha << 24 | pixelBuffer[alphaPos] & 16777215;
            ++alphaPos;
         }
      } else if (this.colorMode == -23978) {
         while (out < count) {
            int value;
            if ((value = data[pos++] & 255) > 127) {
               value -= 128;

               while (value-- > 0) {
                  pixelBuffer[out++] = palette[data[pos++] & 255];
               }

               continue;
            }

            int color = palette[data[pos++] & 255];

            while (value-- > 0) {
               pixelBuffer[out++] = color;
            }
         }

         int alphaPos = 0;

         while (alphaPos < count) {
            int alpha;
            if ((alpha = data[pos++] & 255) == 254) {
               int run = data[pos++] & 255;
               int runAlpha = data[pos++] & 255;

               while (run-- > 0) {
                  pixelBuffer[alphaPos] = runAlpha << 24 | pixelBuffer[alphaPos] & 16777215;
                  ++alphaPos;
               }

               continue;
            }

            pixelBuffer[alphaPos] = alpha << 24 | pixelBuffer[alphaPos] & 16777215;
            ++alphaPos;
         }
      }

      return true;
   }

   final void buildGlyphMap(int[] table) {
      this.glyphCount = table[0];
      this.glyphMap = new int[this.glyphCount][];
      int pos = 1;

      for (int bucket = 0; bucket < this.glyphCount; ++bucket) {
         this.glyphMap[bucket] = new int[2];
         this.glyphMap[bucket][0] = table[pos++];
         this.glyphMap[bucket][1] = table[pos++];
      }

      // extra (char, glyph) pairs for buckets with collisions
      int read = pos;

      while (read < table.length) {
         int bucket = table[read++];
         int extra;
         int[] entries = new int[((extra = table[read++]) << 1) + 2];
         entries[0] = this.glyphMap[bucket][0];
         entries[1] = this.glyphMap[bucket][1];

         for (int i = 0; i < extra; ++i) {
            entries[(i << 1) + 2] = table[read++];
            entries[(i << 1) + 3] = table[read++];
         }

         this.glyphMap[bucket] = entries;
      }

      this.ascentOffset = -this.getPartOffsetY(0, 0);
      int lineBottom = this.getPartOffsetY(0, 1);
      this.bottom = this.ascentOffset + lineBottom;
      this.lineSpacing = this.getPartOffsetY(0, 2) - this.getPartOffsetY(0, 1);
      this.spaceWidth = this.getPartOffsetX(this.mapChar(32), 0);
   }

   final int mapChar(int ch) {
      if (this.glyphMap == null) {
         return 0;
      } else {
         int bucket = ch % this.glyphCount;
         if (this.glyphMap[bucket][0] == ch) {
            return this.glyphMap[bucket][1];
         } else {
            int i = 2;

            int length;
            for (length = this.glyphMap[bucket].length; i < length && this.glyphMap[bucket][i] != ch; i += 2) {
            }

            if (i >= length) {
               return 1;
            } else {
               return this.glyphMap[bucket][i + 1];
            }
         }
      }
   }

   final int getLineSpacing() {
      return this.scalePercent >= 0 ? this.lineSpacing * this.scalePercent >> 8 : this.lineSpacing;
   }

   final int getRowHeight() {
      return this.scalePercent >= 0 ? this.bottom * this.scalePercent >> 8 : this.bottom;
   }

   private int getSpaceWidth() {
      return this.scalePercent >= 0 ? this.spaceWidth * this.scalePercent >> 8 : this.spaceWidth;
   }

   private int getLetterSpacing() {
      return this.scalePercent >= 0 ? 0 * this.scalePercent >> 8 : 0;
   }

   final int getTextHeight() {
      return this.scalePercent >= 0 ? this.bottom * this.scalePercent >> 8 : this.bottom;
   }

   final short[] wrapText(String text, int maxWidth, boolean breakAnywhere) {
      // Two entries a line, and a line ends at least one character on, beside the count.
      if (wrapBuffer == null || wrapBuffer.length < 2 * text.length() + 4) {
         wrapBuffer = new short[Math.max(100, 2 * text.length() + 4)];
      }

      int length = text.length();
      short lineWidth = 0;
      short out = 1;
      short breakPos = 0;
      boolean boldAtBreak = this.bold;
      boolean canBreak = false;
      short wordWidth = 0;
      boolean bold = this.bold;

      for (int i = 0; i < length; ++i) {
         char ch;
         if ((ch = text.charAt(i)) == ' ') {
            lineWidth += this.getSpaceWidth();
            breakPos = (short)i;
            boldAtBreak = bold;
            canBreak = true;
            wordWidth = 0;
            if (lineWidth > maxWidth && !breakAnywhere) {
               canBreak = false;

               for (int j = breakPos; j >= 0 && text.charAt(j) == ' '; --j) {
                  lineWidth -= this.getSpaceWidth();
               }

               while (breakPos < length && text.charAt(breakPos) == ' ') {
                  ++breakPos;
               }

               i = --breakPos;
               bold = boldAtBreak;
               wrapBuffer[out++] = (short)(breakPos + 1);
               wrapBuffer[out++] = lineWidth;
               lineWidth = 0;
            }
         } else if (ch == '\\') {
            ++i;
            if (text.charAt(i) == '^') {
               bold = !bold;
            }
         } else if (ch == '\n') {
            wrapBuffer[out++] = (short)i;
            wrapBuffer[out++] = lineWidth;
            lineWidth = 0;
            wordWidth = 0;
            canBreak = false;
         } else {
            int glyph;
            if (ch < ' ') {
               if (ch == '\u0001') {
                  ++i;
                  continue;
               }

               if (ch != '\u0002') {
                  continue;
               }

               ++i;
               glyph = text.charAt(i);
            } else {
               glyph = this.mapChar(ch);
            }

            if (glyph >= this.getFrameCount()) {
               glyph = 0;
            }

            int advance = this.charAdvance(glyph) + this.getLetterSpacing();
            if (bold) {
               ++advance;
            }

            wordWidth += advance;
            if ((lineWidth += advance) > maxWidth && (canBreak || breakAnywhere)) {
               if (breakAnywhere) {
                  lineWidth -= advance;
                  breakPos = (short)(i - 1);
               }

               canBreak = false;

               for (int j = breakPos; j >= 0 && text.charAt(j) == ' '; --j) {
                  lineWidth -= this.getSpaceWidth();
               }

               if (breakAnywhere) {
                  boldAtBreak = bold;
                  wordWidth = 0;
               }

               wrapBuffer[out++] = (short)(breakPos + 1);
               wrapBuffer[out++] = (short)(lineWidth - wordWidth);
               lineWidth = 0;
               i = breakPos;
               bold = boldAtBreak;
            }
         }
      }

      wrapBuffer[out++] = (short)length;
      wrapBuffer[out++] = lineWidth;
      wrapBuffer[0] = (short)(out / 2);
      return wrapBuffer;
   }

   final String formatText(String text, int maxWidth) {
      String result = "";
      short lineStart = 0;
      short[] lines = this.wrapText(text, maxWidth, false);

      for (int line = 0; line < lines[0]; ++line) {
         if (lineStart != 0 && (lineStart >= text.length() || text.charAt(lineStart) != '\n')) {
            result = result + "\n";
         }

         result = result + text.substring(lineStart, lines[(line << 1) + 1]);
         lineStart = lines[(line << 1) + 1];
      }

      return result;
   }

   final void drawWrappedLines(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int reserved) {
      short totalLines = lines[0];
      int textHeight = this.getTextHeight();
      if (lineCount == -1) {
         lineCount = totalLines;
      }

      if (firstLine + lineCount > totalLines) {
         lineCount = totalLines - firstLine;
      }

      int lineStep = this.getLineSpacing() + textHeight;
      if ((anchor & 32) != 0) {
         y -= lineStep * (lineCount - 1);
      } else if ((anchor & 2) != 0) {
         y -= lineStep * (lineCount - 1) >> 1;
      }

      savedPalette = this.currentPalette;
      int drawn = 0;

      for (int line = firstLine; line < totalLines && drawn <= lineCount - 1; ++line, ++drawn) {
         textStart = line > 0 ? (int)lines[(line - 1 << 1) + 1] : 0;
         textEnd = lines[(line << 1) + 1];
         if (textStart < text.length() && text.charAt(textStart) == '\n') {
            ++textStart;
         }

         int lineX = x;
         int lineY = y + drawn * lineStep;
         if ((anchor & 43) != 0) {
            if (this.scalePercent >= 0) {
               if ((anchor & 8) != 0) {
                  lineX = x - (lines[line + 1 << 1] * this.scalePercent >> 8);
               } else if ((anchor & 1) != 0) {
                  lineX = x - (lines[line + 1 << 1] * this.scalePercent >> 9);
               }
            } else if ((anchor & 8) != 0) {
               lineX = x - lines[line + 1 << 1];
            } else if ((anchor & 1) != 0) {
               lineX = x - (lines[line + 1 << 1] >> 1);
            }

            if ((anchor & 32) != 0) {
               lineY -= this.getTextHeight();
            } else if ((anchor & 2) != 0) {
               lineY -= this.getTextHeight() >> 1;
            }
         }

         this.drawText(g, text, lineX, lineY, 0, false);
      }

      textStart = -1;
      textEnd = -1;
      textLimit = -1;
      this.currentPalette = savedPalette;
   }

   final void measureText(String text, char[] chars) {
      if (text != null || chars != null) {
         textWidthMax = 0;
         textYAccum = this.getTextHeight();
         int lineWidth = 0;
         boolean useString = text != null;
         int start = textStart >= 0 ? textStart : 0;
         int end;
         if (useString) {
            end = textEnd >= 0 ? textEnd : text.length();
         } else {
            end = textEnd >= 0 ? textEnd : chars.length;
         }

         boolean bold = this.bold;

         for (int i = start; i < end; ++i) {
            char ch;
            if ((ch = useString ? text.charAt(i) : chars[i]) == '\\') {
               ++i;
               if ((useString ? text.charAt(i) : chars[i]) == '^') {
                  bold = !bold;
               }
            } else {
               int glyph;
               if (ch > ' ') {
                  glyph = this.mapChar(ch);
               } else {
                  if (ch == ' ') {
                     lineWidth += this.getSpaceWidth();
                     continue;
                  }

                  if (ch == '\n') {
                     if (lineWidth > textWidthMax) {
                        textWidthMax = lineWidth;
                     }

                     lineWidth = 0;
                     textYAccum += this.getLineSpacing() + this.getTextHeight();
                     continue;
                  }

                  if (ch == '\u0001') {
                     ++i;
                     continue;
                  }

                  if (ch != '\u0002') {
                     continue;
                  }

                  ++i;
                  glyph = useString ? text.charAt(i) : chars[i];
               }

               lineWidth += this.charAdvance(glyph);
               if (bold) {
                  ++lineWidth;
               }
            }
         }

         if (lineWidth > textWidthMax) {
            textWidthMax = lineWidth;
         }

         if (textWidthMax > 0) {
            textWidthMax -= this.getLetterSpacing();
         }

      }
   }

   final void drawText(Graphics g, String text, int x, int y, int anchor, boolean restorePalette) {
      this.drawTextChars(g, text, null, x, y, anchor, restorePalette);
   }

   final void drawTextChars(Graphics g, String text, char[] chars, int x, int y, int anchor, boolean restorePalette) {
      if (text != null || chars != null) {
         int baseY;
         if (this.scalePercent >= 0) {
            baseY = y + (this.ascentOffset * this.scalePercent >> 8);
         } else {
            baseY = y + this.ascentOffset;
         }

         boolean useString = text != null;
         this.measureText(text, chars);
         if ((anchor & 43) != 0) {
            if ((anchor & 8) != 0) {
               x -= textWidthMax;
            } else if ((anchor & 1) != 0) {
               x -= textWidthMax >> 1;
            }

            if ((anchor & 32) != 0) {
               baseY -= textYAccum;
            } else if ((anchor & 2) != 0) {
               baseY -= textYAccum >> 1;
            }
         }

         int penX = x;
         int penY = baseY;
         if (restorePalette) {
            savedPalette = this.currentPalette;
         }

         int start = textStart >= 0 ? textStart : 0;
         int end;
         if (useString) {
            end = textEnd >= 0 ? textEnd : text.length();
         } else {
            end = textEnd >= 0 ? textEnd : chars.length;
         }

         if (textLimit >= 0 && end > textLimit) {
            end = textLimit;
         }

         for (int i = start; i < end; ++i) {
            char ch;
            if ((ch = useString ? text.charAt(i) : chars[i]) == '\\') {
               ++i;
               char code;
               if ((code = useString ? text.charAt(i) : chars[i]) == '_') {
                  this.underline = !this.underline;
               } else if (code == '^') {
                  this.bold = !this.bold;
               } else {
                  this.selectPalette((code & 255) - 48);
               }
            } else {
               int glyph;
               if (ch > ' ') {
                  glyph = this.mapChar(ch);
               } else {
                  if (ch == ' ') {
                     if (this.underline) {
                        int bar = this.mapChar(95);
                        int barX = penX + (this.getSpaceWidth() - this.charAdvance(bar) >> 1);
                        this.drawFrame(g, bar, barX, penY, 0, 0, 0);
                     }

                     penX += this.getSpaceWidth();
                     continue;
                  }

                  if (ch == '\n') {
                     penX = x;
                     penY += this.getLineSpacing() + this.getTextHeight();
                     continue;
                  }

                  if (ch == '\u0001') {
                     ++i;
                     char palette;
                     if ((palette = useString ? text.charAt(i) : chars[i]) < this.paletteCount) {
                        this.selectPalette(palette);
                     }

                     if (palette == '\u00ff') {
                        this.currentPalette = savedPalette;
                     }

                     continue;
                  }

                  if (ch != '\u0002') {
                     continue;
                  }

                  ++i;
                  glyph = useString ? text.charAt(i) : chars[i];
               }

               this.drawFrame(g, glyph, penX, penY, 0, 0, 0);
               if (this.underline) {
                  int bar = this.mapChar(95);
                  int barX = penX + (this.charAdvance(glyph) - this.charAdvance(bar) >> 1);
                  this.drawFrame(g, bar, barX, penY, 0, 0, 0);
               }

               if (this.bold) {
                  ++penX;
                  this.drawFrame(g, glyph, penX, penY, 0, 0, 0);
               }

               penX += this.charAdvance(glyph) + this.getLetterSpacing();
            }
         }

         if (restorePalette) {
            this.currentPalette = savedPalette;
         }

      }
   }

   private final int charAdvance(int glyph) {
      return this.scalePercent >= 0 ? this.getPartOffsetX(glyph, 0) * this.scalePercent >> 8 : this.getPartOffsetX(glyph, 0);
   }

   final void selectPalette(int palette) {
      if (palette < this.paletteCount && palette >= 0) {
         this.currentPalette = palette;
      }
   }

   final int getPalette() {
      return this.currentPalette;
   }

   final void applyAlphaLayer(int layer, int alpha) {
      this.tintPalette(0, alpha, this.hasAlpha, this.hasTranslucency);
   }

   final void tintPalette(int palette, int alpha, boolean keepTransparent, boolean scaleAlpha) {
      int length = this.palettes[palette].length;
      if (scaleAlpha) {
         for (int i = length - 1; i >= 0; --i) {
            int newAlpha = ((this.palettes[palette][i] >>> 24) * alpha >> 8 & 255) << 24;
            this.palettes[palette][i] = newAlpha | this.palettes[palette][i] & 16777215;
         }

         return;
      }

      if (keepTransparent) {
         int newAlpha = (alpha & 255) << 24;

         for (int i = length - 1; i >= 0; --i) {
            if ((this.palettes[palette][i] & 16777215) != 16711935 && this.palettes[palette][i] >> 24 != 0) {
               this.palettes[palette][i] = newAlpha | this.palettes[palette][i] & 16777215;
            }
         }

         return;
      }

      int newAlpha = (alpha & 255) << 24;

      for (int i = length - 1; i >= 0; --i) {
         this.palettes[palette][i] = newAlpha | this.palettes[palette][i] & 16777215;
      }
   }

   final void makeTransparent(int layer, int alpha) {
      this.hasAlpha = true;
      this.hasTranslucency = true;

      // take the alpha of each entry from the red channel of the second palette
      for (int i = 0; i < this.palettes[0].length; ++i) {
         if ((this.palettes[0][i] & 16777215) != 16711935 && this.palettes[0][i] >> 24 != 0) {
            this.palettes[0][i] &= 16777215;
            this.palettes[0][i] |= (this.palettes[1][i] & 16711680) << 8;
         }
      }

   }

   private boolean queueDraw(Object item, int x, int y, int width, int height, int transform, int extraA, int extraB) {
      if (item == null) {
         return false;
      } else if (renderMode == 0) {
         return true;
      } else {
         if (renderMode == 2) {
            ((Object[])null)[recordCount] = item;
            ((short[])null)[recordCount] = (short)x;
            ((short[])null)[recordCount] = (short)y;
            ((short[])null)[recordCount] = (short)width;
            ((short[])null)[recordCount] = (short)height;
            ((int[])null)[recordCount] = transform;
            ++recordCount;
            return false;
         }

         return false;
      }
   }

   private static int readShorts(byte[] data, int pos, short[] out, int offset, int count, boolean reserved) {
      for (int i = 0; i < count; ++i) {
         out[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
      }

      return pos;
   }

   static final int[] transformImage(int[] pixels, int width, int height, int transform) {
      if ((transform & 7) == 0) {
         return pixels;
      }

      int[] result = acquireBuffer(pixels);
      int outPos = 0;
      int inPos = 0;
      switch (transform & 7) {
         case 1: {
            int dst = width * height;
            int src = width * (height - 1);
            int rows = height;

            while (--rows >= 0) {
               int cols = width;

               while (--cols >= 0) {
                  --dst;
                  result[dst] = pixels[src++];
               }

               src -= width << 1;
            }
            break;
         }
         case 2: {
            int dst = (height - 1) * width;
            int rows = height;

            while (--rows >= 0) {
               System.arraycopy(pixels, inPos, result, dst, width);
               dst -= width;
               inPos += width;
            }
            break;
         }
         case 3: {
            int src = width * height - 1;

            while (src >= 0) {
               result[outPos++] = pixels[src--];
            }
            break;
         }
         case 4: {
            int dst = width * height;
            int col = height;

            while (--col >= 0) {
               int src = col;
               int cols = width;

               while (--cols >= 0) {
                  --dst;
                  result[dst] = pixels[src];
                  src += height;
               }
            }
            break;
         }
         case 5: {
            int dst = width * height;
            int col = height;

            while (--col >= 0) {
               int src = height - 1 - col;
               int cols = width;

               while (--cols >= 0) {
                  --dst;
                  result[dst] = pixels[src];
                  src += height;
               }
            }
            break;
         }
         case 6: {
            int dst = width * height;
            int start = dst - 1;
            int col = height;

            while (--col >= 0) {
               int src = start--;
               int cols = width;

               while (--cols >= 0) {
                  --dst;
                  result[dst] = pixels[src];
                  src -= height;
               }
            }
            break;
         }
         case 7: {
            int dst = width * height;
            int start = dst - height;
            int col = height;

            while (--col >= 0) {
               int src = start++;
               int cols = width;

               while (--cols >= 0) {
                  --dst;
                  result[dst] = pixels[src];
                  src -= height;
               }
            }
            break;
         }
         default:
            break;
      }

      return result;
   }

   static final int[] getBufferFor(int[] pixels, int width, int height) {
      return acquireBuffer(pixels);
   }

   SpriteSheet() {
   }
}
