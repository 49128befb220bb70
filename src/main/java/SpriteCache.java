/*
 * Keeps prepared sprite frames and animation sequences in sorted arrays of 250 slots, found by
 * binary search on a packed int key, and draws them scaled, flipped or stretched. Preparation
 * reads a frame's parts from a SpriteSheet and stores one of two forms: a palette index byte per
 * pixel or ARGB pixels, or, when initialize set precalculated, a set of pre-scaled Images per
 * sheet palette. Palettes are shared per sheet in the static basePalettes and recoloredPalettes
 * tables, where texture sheets sit 179 slots above their id. The draw methods read the static
 * palette and alpha state set by reset, setPaletteIndex and setRenderState, and they build their
 * rows in the shared ImageUtil.tempRgb buffer. initialize must run before anything touches the
 * palette tables, and a frame or animation must be prepared before it is drawn; otherwise the draw
 * methods return without drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCache
{
    /**
     * Sheet palette that rgbPixels were read with, or -1 on a new entry. When an entry has both
     * pixel forms, the renderers take rgbPixels only if the current palette equals this value.
     */
    private int palette;
    /**
     * ARGB pixels of the whole frame, row by row at frameInfo[0] per row; prepareSprite sets this
     * when no part was decoded from run-length data.
     */
    private int[] rgbPixels;
    /**
     * One palette index per frame pixel, stored as a byte and read back with & 255, so indices run
     * from 0 to 255; the renderers look each one up in the chosen colour row.
     */
    private byte[] indexedPixels;
    /**
     * Per-entry colour rows, one per zoom level, created by prepareSprite only for frames with
     * kind-1 parts. When present, drawSprite and drawScaledSprite take them before the shared
     * tables, and blendPalette writes into them.
     */
    private int[][] zoomPalettes;
    /**
     * Private copy of the sheet's base palettes, each padded to 256 entries with the 16711935
     * marker, plus zoomLevels extra rows; row 1 gains the remapped colours of the kind-1 parts and
     * row 2 holds the darkened row 0.
     */
    private int[][] palettes;
    /**
     * For each of the 256 palette slots, the number of the kind-1 part, counted in frame order
     * from 0, that claimed the slot in prepareSprite.
     */
    private int[] paletteOwners;
    /**
     * Working colour rows per sheet slot and palette, which blendPalette overwrites; the renderers
     * take them before basePalettes. Texture sheets are stored at their id plus 179.
     */
    public static int[][][] recoloredPalettes;
    /**
     * Unchanged copies of each sheet's palettes, filled once per slot by preparePalette until
     * freePalettes drops them; they feed blendPalette, the alpha tables of the blending renderers
     * and the private palettes of animated frames.
     */
    public static int[][][] basePalettes;
    /**
     * Pre-scaled frame images indexed by sheet palette and then zoom level, built by
     * prepareZoomedImages when precalculated is set.
     */
    private Image[][] images;
    /**
     * Groups of four shorts: width, height, left offset and top offset. Pixel entries hold one
     * group; precalculated entries hold one group per zoom level, level n starting at index n * 4.
     */
    private short[] frameInfo;
    /**
     * Five shorts per animation step, laid out as prepareAnimation describes; entryCount gives the
     * number of steps.
     */
    private short[] sequenceEntries;
    private int entryCount;
    /**
     * Chooses between the two schemes: pre-scaled Images when true, palette-indexed or ARGB pixel
     * arrays scaled on each draw when false.
     */
    private static boolean precalculated;
    public int spriteId;
    /**
     * Marks an entry of a texture sheet; palette lookups for it add 179 to spriteId.
     */
    public boolean isTexture;
    /**
     * Number of used slots at the front of cacheKeys and cacheEntries; those slots are kept sorted
     * by key ascending, which binarySearch relies on.
     */
    private static int cacheSize = 0;
    /**
     * Keys of cached entries; clearCache marks every slot with -1, and only the first cacheSize
     * slots are searched.
     */
    private static int[] cacheKeys = new int[250];
    /**
     * Entry for the key at the same index in cacheKeys.
     */
    public static SpriteCache[] cacheEntries = new SpriteCache[250];
    /**
     * Palette row the renderers select; also the index into images in precalculated mode.
     */
    private static int currentPalette;
    /**
     * When true, indexed renderers take each pixel's alpha from an alpha table instead of from the
     * palette colour.
     */
    private static boolean alphaBlend;
    /**
     * Multiplier from 0 to 255 applied to the alpha table over 256, or -1 to use the table's low
     * bytes as they are; setRenderState clamps it.
     */
    private static int alphaScale;
    private boolean hasOwnPalette = false;
    /**
     * Counts the frame's parts whose module kind is 1, which are not composed with the others; a
     * nonzero count makes prepareSprite build the private palettes.
     */
    private int animatedPixelCount = 0;
    /**
     * Palette index that marks an empty pixel: the frame buffer starts filled with it and decoded
     * indices equal to it are not copied. It holds the first zero-alpha index found by the last
     * preparePalette call, or 0.
     */
    private int transparentColor;
    /**
     * Bit of copyIndexedRows' flags that makes output rows count from startRow instead of from row
     * 0 of dest.
     */
    private static int flipMask = 4;
    /**
     * When true, the alpha table for palette p is base palette p + 1; when false it is base
     * palette 0.
     */
    private static boolean offsetPalette = true;

    /**
     * Keeps only the sprite id and texture flag; the frame or animation id lives in the cache key
     * the entry is stored under, not in the entry.
     */
    private SpriteCache(int spriteId, int frameId, int animId, boolean isTexture)
    {
        this.spriteId = spriteId;
        this.isTexture = isTexture;
    }

    /**
     * Sets the preparation mode and replaces both palette tables with 247 empty sheet slots, which
     * drops any palettes prepared before. Every sprite id and every texture id plus 179 must be
     * below 247.
     */
    public static void initialize(boolean flag, int count)
    {
        precalculated = flag;
        recoloredPalettes = new int[247][][];
        basePalettes = new int[247][][];
    }

    /**
     * Empties the entry cache and marks every key slot with -1; the shared palette tables are left
     * as they are.
     */
    public static void clearCache()
    {
        for (int index = 0; index < cacheKeys.length; ++index)
        {
            cacheKeys[index] = -1;
            cacheEntries[index] = null;
        }

        cacheSize = 0;
    }

    /**
     * Searches keys[low..high], inclusive and sorted ascending, and returns the index of key if
     * present. Otherwise it narrows to one slot and returns it, a neighbour of where key belongs;
     * callers compare keys[index] to key to tell a hit from a miss. The range never empties, so
     * high must be at least low on entry.
     */
    private static int binarySearch(int[] keys, int low, int high, int key)
    {
        while (key != keys[low + (high - low) / 2])
        {
            if (high - low == 0)
            {
                // Miss with one slot left. For keys 10, 20, 30 and key 25, the mid 20 moves low to
                // 2, the mid 30 does not match, and index 2 is returned.
                return low;
            }

            if (key < keys[low + (high - low) / 2])
            {
                // mid stays in range because, when key is absent, the larger neighbour at mid can
                // be the slot returned.
                high = low + (high - low) / 2;
            }
            else
            {
                low = low + (high - low) / 2 + 1;
            }
        }

        return low + (high - low) / 2;
    }

    /**
     * Inserts entry under key and keeps cacheKeys sorted, or replaces the entry already stored
     * under key after reporting the duplicate. A null entry is reported and not stored.
     */
    private static void cachePut(int key, SpriteCache entry)
    {
        if (cacheKeys == null)
        {
            logCacheError(-1, 0);
        }
        else if (entry == null)
        {
            logCacheError(key, 1);
        }
        else
        {
            if (cacheSize > 0)
            {
                // On a miss the index is a neighbour of key and moves one up when that neighbour
                // is smaller. Example: keys 10, 20, 30 and key 35 give index 2; 30 < 35, so key
                // goes into slot 3.
                int index = binarySearch(cacheKeys, 0, cacheSize - 1, key);

                if (cacheKeys[index] != key)
                {
                    if (cacheKeys[index] < key)
                    {
                        ++index;
                    }

                    // Shifts the tail one slot up, working from the end down so no slot is
                    // overwritten before it has moved.
                    for (int slot = cacheSize; slot > index; --slot)
                    {
                        cacheKeys[slot] = cacheKeys[slot - 1];
                        cacheEntries[slot] = cacheEntries[slot - 1];
                    }

                    cacheKeys[index] = key;
                    cacheEntries[index] = entry;
                    ++cacheSize;
                }
                else
                {
                    logCacheError(key, 2);
                    cacheEntries[index] = entry;
                }
            }
            else
            {
                // First entry: no search, since binarySearch needs a nonempty range.
                cacheKeys[0] = key;
                cacheEntries[0] = entry;
                ++cacheSize;
            }
        }
    }

    /**
     * Returns the entry stored under key, or null when the cache is empty or key is absent.
     */
    private static SpriteCache cacheGet(int key)
    {
        if (cacheSize > 0)
        {
            int index = binarySearch(cacheKeys, 0, cacheSize - 1, key);

            if (cacheKeys[index] != key)
            {
                return null;
            }
            else
            {
                return cacheEntries[index];
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Looks up the non-texture entry of frame 0 of spriteId; frameId, isAnim and isTexture do not
     * enter the key. Returns null when it is not cached.
     */
    public static SpriteCache findSprite(int spriteId, int frameId, boolean isAnim, boolean isTexture)
    {
        int key = makeKey(spriteId, 0, false, false);

        if (cacheSize > 0)
        {
            int index = binarySearch(cacheKeys, 0, cacheSize - 1, key);

            if (cacheKeys[index] != key)
            {
                return null;
            }
            else
            {
                return cacheEntries[index];
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Removes the entry under key and returns it, or null when absent; the later slots move down
     * one so the keys stay contiguous and sorted.
     */
    private static SpriteCache cacheRemove(int key)
    {
        if (cacheSize > 0)
        {
            int index = binarySearch(cacheKeys, 0, cacheSize - 1, key);

            if (cacheKeys[index] != key)
            {
                return null;
            }
            else
            {
                SpriteCache entry = cacheEntries[index];

                // The copy reads slot + 1 up to the last used slot, cacheSize - 1.
                for (int slot = index; slot < cacheSize - 1; ++slot)
                {
                    cacheKeys[slot] = cacheKeys[slot + 1];
                    cacheEntries[slot] = cacheEntries[slot + 1];
                }

                --cacheSize;
                return entry;
            }
        }
        else
        {
            return null;
        }
    }

    // Key layout: sprite id in bits 10+, frame in bits 0-9, animation flag in bit 30, texture flag in bit 31.
    private static int makeKey(int spriteId, int frameId, boolean isAnim, boolean isTexture)
    {
        // Example: sprite 5, frame 3, animation flag set gives 5120 + 3 + 1073741824 = 1073746947.
        // A set texture flag makes the key negative, so texture keys sort before all others. Frame
        // ids above 1023 carry into the sprite bits.
        return (spriteId << 10) + frameId + ((isAnim ? 1 : 0) << 30) + ((isTexture ? 1 : 0) << 31);
    }

    /**
     * Splits key back into its fields for an error report; errorType 1 is a null entry, 2 a
     * duplicate key, and 0 reports nothing.
     */
    private static void logCacheError(int key, int errorType)
    {
        int sprite = -1;
        int frame = -1;
        int anim = -1;
        int texture = -1;

        // A key of -1 means there is nothing to decode, and every field stays -1. Only 10 bits of
        // the sprite id are read back.
        if (key != -1)
        {
            sprite = key >> 10 & 1023;
            frame = key & 1023;
            anim = key >> 30 & 1;
            // With bit 31 set, >> 31 gives -1, and & 1 turns that into 1.
            texture = key >> 31 & 1;
        }

        switch (errorType)
        {
            case 0:
                return;

            case 1:
                new StringBuffer().append("sprite:").append(sprite).append(" frame:").append(frame).append(" isAnim:").append(anim).append(" isTexture:").append(texture).append(" value == null");
                return;

            case 2:
                new StringBuffer().append("sprite:").append(sprite).append(" frame:").append(frame).append(" isAnim:").append(anim).append(" isTexture:").append(texture).append(" already in the hashtable!");
                break;
        }
    }

    /**
     * Makes sure per-sheet copies of one palette exist in basePalettes and recoloredPalettes,
     * creating them only on first use. Returns the index of the first palette entry whose top 8
     * bits (alpha) are zero, or 0 if every entry has alpha.
     */
    private static int preparePalette(int spriteId, int paletteIndex, boolean isTexture)
    {
        SpriteSheet sheet;

        if (isTexture)
        {
            // Callers pass a texture's id already raised by 179, the index of its palette rows, so
            // it is lowered again to find the texture sheet.
            sheet = ImageUtil.textureSheets[spriteId - 179];
        }
        else
        {
            sheet = ImageUtil.spriteSheets[spriteId];
        }

        // Per-sheet rows are created on first use with one slot per sheet palette, so paletteIndex
        // must be below paletteCount.
        if (basePalettes[spriteId] == null)
        {
            basePalettes[spriteId] = new int[sheet.paletteCount][];
        }

        if (recoloredPalettes[spriteId] == null)
        {
            recoloredPalettes[spriteId] = new int[sheet.paletteCount][];
        }

        int transparentIndex = 0;

        // The base copy is made only once, so later recolouring writes into recoloredPalettes and
        // never disturbs the original palette.
        if (basePalettes[spriteId][paletteIndex] == null)
        {
            basePalettes[spriteId][paletteIndex] = new int[sheet.palettes[paletteIndex].length];
            System.arraycopy(sheet.palettes[paletteIndex], 0, basePalettes[spriteId][paletteIndex], 0, sheet.palettes[paletteIndex].length);

            for (int index = 0; index < sheet.palettes[paletteIndex].length; ++index)
            {
                // 4278190080L covers the top byte of the entry; the int is widened to long with
                // its sign, so the test sees the same bits.
                if ((sheet.palettes[paletteIndex][index] & 4278190080L) == 0L)
                {
                    transparentIndex = index;
                    break;
                }
            }
        }
        else
        {
            // Both branches run the same scan, so the returned index does not depend on whether
            // the base copy already existed.
            for (int index = 0; index < sheet.palettes[paletteIndex].length; ++index)
            {
                if ((sheet.palettes[paletteIndex][index] & 4278190080L) == 0L)
                {
                    transparentIndex = index;
                    break;
                }
            }
        }

        // The length test skips a palette index that the recoloured row table has no slot for.
        if (recoloredPalettes[spriteId].length > paletteIndex && recoloredPalettes[spriteId][paletteIndex] == null)
        {
            recoloredPalettes[spriteId][paletteIndex] = new int[sheet.palettes[paletteIndex].length];
            System.arraycopy(sheet.palettes[paletteIndex], 0, recoloredPalettes[spriteId][paletteIndex], 0, sheet.palettes[paletteIndex].length);
        }

        return transparentIndex;
    }

    /**
     * Blends palette fromPalette toward toPalette by weight / 256 into targetPalette. If the entry
     * has zoomPalettes, it reads its private palettes and writes zoomPalettes; otherwise it reads
     * basePalettes and writes recoloredPalettes. It returns true when any resulting entry is the
     * 16711935 marker or has alpha below 255.
     */
    final boolean blendPalette(int weight, int fromPalette, int toPalette, int targetPalette, boolean refresh, boolean adjust)
    {
        // Texture entries hold the bare texture id, so it is raised by 179 to reach the shared
        // palette tables.
        int sheetIndex = this.spriteId;

        if (this.isTexture)
        {
            sheetIndex += 179;
        }

        boolean hasAlpha = false;
        int[][] source;

        if (this.zoomPalettes != null)
        {
            source = this.palettes;
        }
        else
        {
            source = basePalettes[sheetIndex];
        }

        int[] target;

        if (this.zoomPalettes != null)
        {
            target = this.zoomPalettes[targetPalette];
        }
        else
        {
            target = recoloredPalettes[sheetIndex][targetPalette];
        }

        // The loop length follows toPalette; fromPalette and the target row must be at least as
        // long.
        for (int index = 0; index < source[toPalette].length; ++index)
        {
            // A marker entry in the source palette is copied as the marker, not blended, and
            // counts as alpha.
            if ((source[fromPalette][index] & 16777215) == 16711935)
            {
                hasAlpha = true;
                target[index] = 16711935;
            }
            else
            {
                int blue = source[fromPalette][index] & 255;
                // Each channel moves from its from value toward its to value by weight / 256,
                // floored by >> 8. Example: blue 0 toward 255 at weight 128 gives 255 * 128 >> 8 =
                // 127. With weight from 0 to 256 each channel stays between its two values, so the
                // OR-ed channels cannot overlap.
                target[index] = blue + (((source[toPalette][index] & 255) - blue) * weight >> 8);
                int green = source[fromPalette][index] >> 8 & 255;
                green += ((source[toPalette][index] >> 8 & 255) - green) * weight >> 8;
                target[index] |= green << 8;
                int red = source[fromPalette][index] >> 16 & 255;
                red += ((source[toPalette][index] >> 16 & 255) - red) * weight >> 8;
                target[index] |= red << 16;
                int alpha = source[fromPalette][index] >> 24 & 255;
                alpha += ((source[toPalette][index] >> 24 & 255) - alpha) * weight >> 8;
                target[index] |= alpha << 24;

                // adjustPixel runs first when asked, and finishPixel runs on every blended entry
                // after it.
                if (adjust)
                {
                    target[index] = ImageUtil.adjustPixel(target[index]);
                }

                target[index] = ImageUtil.finishPixel(target[index]);

                // The alpha test uses the blended alpha, taken before adjustPixel and finishPixel.
                if (alpha != 255)
                {
                    hasAlpha = true;
                }
            }
        }

        if (hasAlpha)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Builds the pixel entry for one frame: it prepares the needed palettes, composes the frame's
     * kind-0 parts into one width × height buffer, each in its own orientation, and stores the
     * result as palette indices or ARGB pixels. Frames with kind-1 parts then get private palettes
     * in which those parts' pixels point at new slots. The entry is stored under the frame's key;
     * one already cached is reused and refilled.
     */
    private static void prepareSprite(int spriteId, int frameId, int[] paletteIds, boolean isTexture, int zoomLevels)
    {
        SpriteCache entry;

        // An existing entry keeps its fields, including an earlier indexedPixels, which the
        // indexed branch below does not rebuild.
        if ((entry = cacheGet(makeKey(spriteId, frameId, false, isTexture))) == null)
        {
            entry = new SpriteCache(spriteId, frameId, -1, isTexture);
            entry.palette = -1;
        }

        SpriteSheet sheet;

        if (isTexture)
        {
            // Here the raw texture id indexes textureSheets; the shift to the palette-table index
            // comes afterwards.
            sheet = ImageUtil.textureSheets[spriteId];
        }
        else
        {
            sheet = ImageUtil.spriteSheets[spriteId];
        }

        if (isTexture)
        {
            // From here on spriteId is the shifted table index for basePalettes and
            // recoloredPalettes. It is restored before the entry is cached.
            spriteId += 179;
        }

        entry.transparentColor = 0;

        // Palettes are prepared here only for run-length sheets. With paletteIds null every sheet
        // palette is prepared, and transparentColor keeps the index returned by the last call.
        if (sheet.rleData != null)
        {
            if (paletteIds == null)
            {
                for (int index = 0; index < sheet.paletteCount; ++index)
                {
                    entry.transparentColor = preparePalette(spriteId, index, isTexture);
                }
            }
            else
            {
                for (int index = 0; index < paletteIds.length; ++index)
                {
                    entry.transparentColor = preparePalette(spriteId, paletteIds[index], isTexture);
                }
            }
        }

        boolean indexed = false;
        // computeBounds fills left, top, right and bottom of the frame, so width and height are
        // the differences; part offsets are then made relative to left and top.
        int[] bounds = new int[4];
        sheet.computeBounds(bounds, frameId, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];

        System.gc();

        int[] pixels = new int[width * height];

        // Starting from the empty index leaves uncovered pixels empty. Without run-length data
        // transparentColor is 0, which as ARGB has zero alpha, so the same fill also works for
        // ARGB pixels.
        for (int index = 0; index < pixels.length; ++index)
        {
            pixels[index] = entry.transparentColor;
        }

        int moduleCount;

        // As in the sheet, flag 2048 keeps the part counts as shorts and flag 1048576 the part
        // indices.
        if ((sheet.formatFlags & 2048) != 0)
        {
            moduleCount = sheet.partCountShorts[frameId];
        }
        else
        {
            moduleCount = sheet.partCountBytes[frameId];
        }

        // frameStart gives the frame's first part; its parts are consecutive, and moduleIndex
        // walks them.
        int moduleIndex = sheet.frameStart[frameId];

        for (int count = 0; count < moduleCount; ++count)
        {
            int module;

            // Each part names a module, whose size, kind and pixel data are then looked up by that
            // module number.
            if ((sheet.formatFlags & 1048576) != 0)
            {
                module = sheet.imageIndexShorts[moduleIndex];
            }
            else
            {
                module = sheet.imageIndexBytes[moduleIndex] & 255;
            }

            int moduleX = sheet.partOffsetX[moduleIndex] - left;
            int moduleY = sheet.partOffsetY[moduleIndex] - top;

            byte moduleFlags = sheet.frameFlags[moduleIndex];

            byte moduleWidth = sheet.moduleWidths[module];
            byte moduleHeight = sheet.moduleHeights[module];

            // Only kind-0 modules are composed here; kind-1 modules are counted and handled by the
            // remapping pass after the loop.
            if (sheet.getFrameKind(module) == 0)
            {
                if (sheet.rleData != null)
                {
                    int dataOffset = sheet.rleOffsets[module];
                    int sizeX = sheet.getModuleWidth(module);
                    int sizeY = sheet.getModuleHeight(module);
                    byte[] data = sheet.rleData;
                    int position = 0;
                    int total;

                    if ((total = sizeX * sizeY) > ImageUtil.tempRgb.length)
                    {
                        new StringBuffer().append("ERROR: sizeX x sizeY > s_rgbTemp.length (").append(sizeX).append(" x ").append(sizeY).append(" = ").append(total).append(" > ").append(ImageUtil.tempRgb.length).append(") !!!");
                    }

                    // Modules decode into the shared ImageUtil.tempRgb, one index per int, row by
                    // row at sizeX per row; the renderers use this buffer too, so its contents do
                    // not outlast the next draw.
                    int[] output = ImageUtil.tempRgb;

                    // Decode the module's palette indices into the shared buffer according to its encoding
                    if (sheet.colorMode == 25840)
                    {
                        while (position < total)
                        {
                            // One byte holds a colour in the bits of indexMask and a repeat count
                            // above indexShift. The colour is written count + 1 times because the
                            // loop tests before decrementing.
                            int value = data[dataOffset++] & 255;
                            int color = value & sheet.indexMask;
                            int run = value >> sheet.indexShift;

                            while (run-- >= 0)
                            {
                                output[position++] = color;
                            }
                        }
                    }
                    else if (sheet.colorMode == 10225)
                    {
                        // A byte above 127 starts a run: its value less 128 is the count and the
                        // next byte the index. Any other byte is one index. Example: bytes 131, 7
                        // write index 7 three times.
                        while (position < total)
                        {
                            int value;

                            if ((value = data[dataOffset++] & 255) > 127)
                            {
                                int color = data[dataOffset++] & 255;
                                value -= 128;

                                while (value-- > 0)
                                {
                                    output[position++] = color;
                                }

                                continue;
                            }

                            output[position++] = value;
                        }
                    }
                    else if (sheet.colorMode == 22258)
                    {
                        // Here a byte above 127 starts a literal block: its value less 128 is how
                        // many index bytes follow. A byte up to 127 is a run count followed by one
                        // index byte. Example: 130, 4, 5 writes 4 then 5, and 3, 9 writes 9 three
                        // times.
                        while (position < total)
                        {
                            int value;

                            if ((value = data[dataOffset++] & 255) > 127)
                            {
                                value -= 128;

                                while (value-- > 0)
                                {
                                    output[position++] = data[dataOffset++] & 255;
                                }

                                continue;
                            }

                            int color = data[dataOffset++] & 255;

                            while (value-- > 0)
                            {
                                output[position++] = color;
                            }
                        }
                    }
                    else if (sheet.colorMode == 5632)
                    {
                        // Two indices per byte, high nibble first, giving indices 0 to 15.
                        while (position < total)
                        {
                            byte packed = data[dataOffset++];
                            output[position++] = packed >> 4 & 15;
                            output[position++] = packed & 15;
                        }
                    }
                    else if (sheet.colorMode == 1024)
                    {
                        // Four 2-bit indices per byte, from the high bits down.
                        while (position < total)
                        {
                            byte packed = data[dataOffset++];
                            output[position++] = packed >> 6 & 3;
                            output[position++] = packed >> 4 & 3;
                            output[position++] = packed >> 2 & 3;
                            output[position++] = packed & 3;
                        }
                    }
                    else if (sheet.colorMode == 512)
                    {
                        // Eight 1-bit indices per byte, from the high bit down.
                        while (position < total)
                        {
                            byte packed = data[dataOffset++];
                            output[position++] = packed >> 7 & 1;
                            output[position++] = packed >> 6 & 1;
                            output[position++] = packed >> 5 & 1;
                            output[position++] = packed >> 4 & 1;
                            output[position++] = packed >> 3 & 1;
                            output[position++] = packed >> 2 & 1;
                            output[position++] = packed >> 1 & 1;
                            output[position++] = packed & 1;
                        }
                    }
                    else if (sheet.colorMode == 22018)
                    {
                        // One byte per index, unpacked.
                        while (position < total)
                        {
                            output[position++] = data[dataOffset++] & 255;
                        }
                    }
                    else
                    {
                        new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(sheet.colorMode);
                    }

                    // The decoded data holds palette indices, so the compositing below compares
                    // against transparentColor instead of testing alpha.
                    indexed = true;
                }
                else if (sheet.imageCache != null && sheet.imageCache[sheet.getPalette()] != null && sheet.imageCache[sheet.getPalette()][module] != null)
                {
                    // Reads moduleWidth × moduleHeight pixels into tempRgb with a row length of
                    // moduleWidth, the same layout the decoders produce.
                    ImageUtil.getImagePixels(sheet.imageCache[sheet.getPalette()][module], ImageUtil.tempRgb, 0, moduleWidth, 0, 0, moduleWidth, moduleHeight);
                    indexed = false;
                    entry.palette = sheet.getPalette();
                }
                else
                {
                    new StringBuffer().append("PrepareZoomedSprite: module data not avaible spriteID=").append(spriteId).append(" frameID=").append(frameId).append(" isTexture=").append(isTexture);
                }

                // The low three bits of the part's flags pick one of eight orientations. Source
                // pixel (column, row) of a module moduleWidth wide and moduleHeight tall lands at
                // the target computed in each case; cases 4 to 7 swap the axes, so those parts
                // cover moduleHeight columns and moduleWidth rows.
                switch (moduleFlags & 7)
                {
                    case 0:
                        for (int row = 0; row < moduleHeight; ++row)
                        {
                            for (int column = 0; column < moduleWidth; ++column)
                            {
                                int source = row * moduleWidth + column;
                                int target = (moduleY + row) * width + moduleX + column;

                                // Indexed pixels equal to transparentColor and ARGB pixels with
                                // zero alpha are skipped, so earlier parts show through the empty
                                // pixels of later ones.
                                if (indexed)
                                {
                                    if (ImageUtil.tempRgb[source] != entry.transparentColor)
                                    {
                                        pixels[target] = ImageUtil.tempRgb[source];
                                    }
                                }
                                else if ((ImageUtil.tempRgb[source] & -16777216) != 0)
                                {
                                    pixels[target] = ImageUtil.tempRgb[source];
                                }
                            }
                        }

                        break;

                    // Mirror across the vertical axis: column c goes to moduleWidth - 1 - c.
                    case 1:
                        for (int row = 0; row < moduleHeight; ++row)
                        {
                            for (int column = 0; column < moduleWidth; ++column)
                            {
                                int source = row * moduleWidth + column;
                                int target = (moduleY + row) * width + moduleX + (moduleWidth - column - 1);

                                if (indexed)
                                {
                                    if (ImageUtil.tempRgb[source] != entry.transparentColor)
                                    {
                                        pixels[target] = ImageUtil.tempRgb[source];
                                    }
                                }
                                else if ((ImageUtil.tempRgb[source] & -16777216) != 0)
                                {
                                    pixels[target] = ImageUtil.tempRgb[source];
                                }
                            }
                        }

                        break;

                    // Mirror across the horizontal axis: row r goes to moduleHeight - 1 - r.
                    case 2:
                        for (int row = 0; row < moduleHeight; ++row)
                        {
                            for (int column = 0; column < moduleWidth; ++column)
                            {
                                int source = row * moduleWidth + column;
                                int target = (moduleY + (moduleHeight - row - 1)) * width + moduleX + column;

                                if (indexed)
                                {
                                    if (ImageUtil.tempRgb[source] != entry.transparentColor)
                                    {
                                        pixels[target] = ImageUtil.tempRgb[source];
                                    }
                                }
                                else if ((ImageUtil.tempRgb[source] & -16777216) != 0)
                                {
                                    pixels[target] = ImageUtil.tempRgb[source];
                                }
                            }
                        }

                        break;

                    // Both mirrors at once, the same as a half turn.
                    case 3:
                        for (int row = 0; row < moduleHeight; ++row)
                        {
                            for (int column = 0; column < moduleWidth; ++column)
                            {
                                int source = row * moduleWidth + column;
                                int target = (moduleY + (moduleHeight - row - 1)) * width + moduleX + (moduleWidth - column - 1);

                                if (indexed)
                                {
                                    if (ImageUtil.tempRgb[source] != entry.transparentColor)
                                    {
                                        pixels[target] = ImageUtil.tempRgb[source];
                                    }
                                }
                                else if ((ImageUtil.tempRgb[source] & -16777216) != 0)
                                {
                                    pixels[target] = ImageUtil.tempRgb[source];
                                }
                            }
                        }

                        break;

                    // Quarter turn clockwise: row r becomes column moduleHeight - 1 - r and column
                    // c becomes row c. Example: in a module 3 wide and 2 tall, source (0, 0) lands
                    // at x 1, y 0 of the part.
                    case 4:
                        for (int row = 0; row < moduleHeight; ++row)
                        {
                            for (int column = 0; column < moduleWidth; ++column)
                            {
                                int source = row * moduleWidth + column;
                                int target = (moduleY + column) * width + moduleX + (moduleHeight - row - 1);

                                if (indexed)
                                {
                                    if (ImageUtil.tempRgb[source] != entry.transparentColor)
                                    {
                                        pixels[target] = ImageUtil.tempRgb[source];
                                    }
                                }
                                else if ((ImageUtil.tempRgb[source] & -16777216) != 0)
                                {
                                    pixels[target] = ImageUtil.tempRgb[source];
                                }
                            }
                        }

                        break;

                    // Transpose: row r becomes column r and column c becomes row c.
                    case 5:
                        for (int row = 0; row < moduleHeight; ++row)
                        {
                            for (int column = 0; column < moduleWidth; ++column)
                            {
                                int source = row * moduleWidth + column;
                                int target = (moduleY + column) * width + moduleX + row;

                                if (indexed)
                                {
                                    if (ImageUtil.tempRgb[source] != entry.transparentColor)
                                    {
                                        pixels[target] = ImageUtil.tempRgb[source];
                                    }
                                }
                                else if ((ImageUtil.tempRgb[source] & -16777216) != 0)
                                {
                                    pixels[target] = ImageUtil.tempRgb[source];
                                }
                            }
                        }

                        break;

                    // Transpose across the other diagonal: row r becomes column moduleHeight - 1 -
                    // r and column c becomes row moduleWidth - 1 - c.
                    case 6:
                        for (int row = 0; row < moduleHeight; ++row)
                        {
                            for (int column = 0; column < moduleWidth; ++column)
                            {
                                int source = row * moduleWidth + column;
                                int target = (moduleY + (moduleWidth - column - 1)) * width + moduleX + (moduleHeight - row - 1);

                                if (indexed)
                                {
                                    if (ImageUtil.tempRgb[source] != entry.transparentColor)
                                    {
                                        pixels[target] = ImageUtil.tempRgb[source];
                                    }
                                }
                                else if ((ImageUtil.tempRgb[source] & -16777216) != 0)
                                {
                                    pixels[target] = ImageUtil.tempRgb[source];
                                }
                            }
                        }

                        break;

                    // Quarter turn counter-clockwise: row r becomes column r and column c becomes
                    // row moduleWidth - 1 - c.
                    case 7:
                        for (int row = 0; row < moduleHeight; ++row)
                        {
                            for (int column = 0; column < moduleWidth; ++column)
                            {
                                int source = row * moduleWidth + column;
                                int target = (moduleY + (moduleWidth - column - 1)) * width + moduleX + row;

                                if (indexed)
                                {
                                    if (ImageUtil.tempRgb[source] != entry.transparentColor)
                                    {
                                        pixels[target] = ImageUtil.tempRgb[source];
                                    }
                                }
                                else if ((ImageUtil.tempRgb[source] & -16777216) != 0)
                                {
                                    pixels[target] = ImageUtil.tempRgb[source];
                                }
                            }
                        }

                        break;

                    default:
                        break;
                }
            }
            else if (sheet.getFrameKind(module) == 1)
            {
                // Kind-1 modules leave their area as the fill for now; the count triggers the
                // remapping pass below.
                ++entry.animatedPixelCount;
            }

            ++moduleIndex;
        }

        // Indexed frames keep their buffer as bytes, truncating each index to its low 8 bits; the
        // same palettes are then prepared once more.
        if (indexed)
        {
            if (entry.indexedPixels == null)
            {
                entry.indexedPixels = new byte[pixels.length];

                for (int index = 0; index < pixels.length; ++index)
                {
                    entry.indexedPixels[index] = (byte)pixels[index];
                }
            }

            if (paletteIds == null)
            {
                for (int index = 0; index < sheet.paletteCount; ++index)
                {
                    preparePalette(spriteId, index, isTexture);
                }
            }
            else
            {
                for (int index = 0; index < paletteIds.length; ++index)
                {
                    preparePalette(spriteId, paletteIds[index], isTexture);
                }
            }
        }
        else
        {
            entry.rgbPixels = pixels;
        }

        // Remapping pass for frames with kind-1 parts: each of their pixels is pointed at a
        // palette slot past the sheet's colours, filled with that pixel's colour in the private
        // rows. It reads base palette 1 and writes private row 2, so those rows must exist.
        if (entry.animatedPixelCount > 0)
        {
            entry.zoomPalettes = new int[zoomLevels][256];
            entry.paletteOwners = new int[256];
            entry.palettes = new int[sheet.paletteCount + zoomLevels][256];

            // Copies each prepared base palette into the private rows and fills the rest up to 256
            // with the 16711935 marker, which marks a free slot.
            for (int index = 0; index < basePalettes[spriteId].length; ++index)
            {
                System.arraycopy(basePalettes[spriteId][index], 0, entry.palettes[index], 0, basePalettes[spriteId][index].length);

                for (int slot = basePalettes[spriteId][index].length; slot < entry.palettes[0].length; ++slot)
                {
                    entry.palettes[index][slot] = 16711935;
                }
            }

            // Free slots are searched from one past the length of base palette 1.
            int searchStart = basePalettes[spriteId][1].length + 1;
            int animIndex = sheet.frameStart[frameId];
            int owner = 0;
            int transparentIndex = 0;

            // transparentIndex becomes the first index of sheet palette 1 whose colour is the
            // marker, or 0 if none; only pixels with a smaller index are given new slots.
            for (int index = 0; index < sheet.palettes[1].length; ++index)
            {
                if ((sheet.palettes[1][index] & 16777215) == 16711935)
                {
                    transparentIndex = index;
                    break;
                }
            }

            for (int count = 0; count < moduleCount; ++count)
            {
                int module;

                if ((sheet.formatFlags & 1048576) != 0)
                {
                    module = sheet.imageIndexShorts[animIndex];
                }
                else
                {
                    module = sheet.imageIndexBytes[animIndex] & 255;
                }

                boolean useSecondPalette;

                // Each part draws a random value: below 50 its colours come from private row 1,
                // otherwise from row 0. The draw happens for every part, kind 1 or not.
                if (GameCanvas.randomRange(0, 100) < 50)
                {
                    useSecondPalette = true;
                }
                else
                {
                    useSecondPalette = false;
                }

                if (sheet.getFrameKind(module) == 1)
                {
                    int moduleX = sheet.partOffsetX[animIndex] - left;
                    int moduleY = sheet.partOffsetY[animIndex] - top;
                    byte moduleWidth = sheet.moduleWidths[module];
                    byte moduleHeight = sheet.moduleHeights[module];
                    // start is fixed for the whole part, even though searchStart moves as slots
                    // are claimed.
                    int start = searchStart;

                    // The part is walked column by column, so slots are claimed in that order.
                    for (int px = moduleX; px < moduleX + moduleWidth; ++px)
                    {
                        for (int py = moduleY; py < moduleY + moduleHeight; ++py)
                        {
                            int colorIndex = pixels[py * width + px];
                            int color;

                            if (useSecondPalette)
                            {
                                color = entry.palettes[1][colorIndex];
                            }
                            else
                            {
                                color = entry.palettes[0][colorIndex];
                            }

                            // Scans row 1 from start: a slot already holding the colour is reused;
                            // the first marker slot is claimed if the pixel's index is below
                            // transparentIndex; either way the scan stops there. A pixel that
                            // finds neither keeps its index.
                            for (int slot = start; slot < entry.palettes[1].length; ++slot)
                            {
                                if (entry.palettes[1][slot] == color)
                                {
                                    pixels[py * width + px] = slot;
                                    break;
                                }

                                if (entry.palettes[1][slot] == 16711935)
                                {
                                    if (colorIndex < transparentIndex)
                                    {
                                        entry.palettes[1][slot] = color;

                                        // The claimed slot copies the pixel's original entry in
                                        // every other private row, so each of those rows keeps its
                                        // own colour for that pixel.
                                        for (int paletteIndex = 0; paletteIndex < entry.palettes.length; ++paletteIndex)
                                        {
                                            if (paletteIndex != 1)
                                            {
                                                entry.palettes[paletteIndex][slot] = entry.palettes[paletteIndex][colorIndex];
                                            }
                                        }

                                        entry.paletteOwners[slot] = owner;
                                        pixels[py * width + px] = slot;
                                        searchStart = slot;
                                    }

                                    break;
                                }
                            }
                        }
                    }

                    // The next kind-1 part starts its scan two slots past searchStart, which is
                    // the last slot claimed so far, and gets the next owner number.
                    searchStart += 2;
                    ++owner;
                }

                ++animIndex;
            }

            // Row 2 is replaced by row 0 run through shadeColor with -50, whatever base palette
            // was copied there.
            for (int index = 0; index < entry.palettes[0].length; ++index)
            {
                entry.palettes[2][index] = ImageUtil.shadeColor(entry.palettes[0][index], -50);
            }

            // zoomPalettes[0] starts as the remapped row 1; blendPalette can later write the zoom
            // rows.
            System.arraycopy(entry.palettes[1], 0, entry.zoomPalettes[0], 0, entry.palettes[0].length);
            // indexedPixels is rebuilt from the remapped buffer, replacing any earlier one.
            entry.indexedPixels = new byte[pixels.length];

            for (int index = 0; index < pixels.length; ++index)
            {
                entry.indexedPixels[index] = (byte)pixels[index];
            }
        }

        // A single group at index 0 for the unscaled frame.
        entry.frameInfo = new short[4];
        entry.frameInfo[0] = (short)width;
        entry.frameInfo[1] = (short)height;
        entry.frameInfo[2] = (short)left;
        entry.frameInfo[3] = (short)top;

        // Undoes the shift so the key uses the texture id that the lookups use.
        if (isTexture)
        {
            spriteId -= 179;
        }

        cachePut(makeKey(spriteId, frameId, false, isTexture), entry);
    }

    /**
     * Precalculated preparation of a sprite-sheet frame: draws the frame once through the sheet at
     * full size, then stores levels nearest-neighbour reductions as RGB Images for the sheet's
     * current palette, with frameInfo holding each level's size and offsets. A palette that
     * already has its images returns at once, so a frame is rendered once per palette.
     */
    private static void prepareZoomedImages(int spriteId, int frameId, int levels, int unused)
    {
        int paletteCount = ImageUtil.spriteSheets[spriteId].paletteCount;
        int paletteIndex = ImageUtil.spriteSheets[spriteId].getPalette();
        SpriteCache entry;

        if ((entry = cacheGet(makeKey(spriteId, frameId, false, false))) == null)
        {
            entry = new SpriteCache(spriteId, frameId, -1, false);
            // One four-short group per level; images gets one slot per sheet palette, filled on
            // demand.
            entry.frameInfo = new short[levels << 2];
            entry.images = new Image[paletteCount][];
        }

        short[] info = entry.frameInfo;
        Image[][] images;

        // Returns without storing when this palette's images exist; an entry that has them was
        // found in the cache, so it is already stored.
        if ((images = entry.images)[paletteIndex] != null)
        {
            return;
        }

        int[] bounds = new int[4];

        ImageUtil.spriteSheets[spriteId].computeBounds(bounds, frameId, 0, 0, 0);

        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - left;
        int height = bounds[3] - top;
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        // The frame is drawn over a fill of 16711935. getDisplayColor gives how the device shows
        // that fill, so background pixels can be recognised after reading back even on displays
        // with fewer colours.
        int keyColor = graphics.getDisplayColor(16711935) & 16777215;
        graphics.setColor(16711935);
        graphics.fillRect(0, 0, width, height);
        SpriteSheet sheet = ImageUtil.spriteSheets[spriteId];
        sheet.drawFrame(graphics, frameId, -left, -top, 0, 0, 0);
        // Reads the frame back into the shared tempRgb with row length width.
        ImageUtil.getImagePixels(image, ImageUtil.tempRgb, 0, width, 0, 0, width, height);

        System.gc();

        int[] scaledPixels = new int[width * height];
        images[paletteIndex] = new Image[levels];

        for (int level = 0; level < levels; ++level)
        {
            // Level n has scale (n + 1) / levels in 12-bit fixed point. Example: 4 levels give
            // 1024, 2048, 3072 and 4096, a quarter up to full size; the top level is always full
            // size.
            int scale = (level + 1 << 12) / levels;
            int scaledWidth = GameCanvas.fixedToInt(width * scale);
            int scaledHeight = GameCanvas.fixedToInt(height * scale);

            // Very small frames still get at least a 1 × 1 image.
            if (scaledWidth < 1)
            {
                scaledWidth = 1;
            }

            if (scaledHeight < 1)
            {
                scaledHeight = 1;
            }

            info[level << 2] = (short)scaledWidth;
            info[(level << 2) + 1] = (short)scaledHeight;
            // The offsets scale by the same factor, so drawSpriteFlipped can place each level from
            // the same anchor.
            info[(level << 2) + 2] = (short)GameCanvas.fixedToInt(bounds[0] * scale);
            info[(level << 2) + 3] = (short)GameCanvas.fixedToInt(bounds[1] * scale);

            for (int row = 0; row < scaledHeight; ++row)
            {
                for (int column = 0; column < scaledWidth; ++column)
                {
                    // Nearest-neighbour sampling about the centre: the output column's distance
                    // from the middle is divided by the scale. Example: width 40 at scale 1024
                    // gives scaledWidth 10, and column 0 maps to (-5 << 12) / 1024 + 20 = 0,
                    // column 9 to 16 + 20 = 36.
                    int sourceX = (column - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                    int sourceY = (row - (scaledHeight >> 1) << 12) / scale + (height >> 1);

                    // Clamping keeps samples near the edges inside the frame.
                    if (sourceX < 0)
                    {
                        sourceX = 0;
                    }

                    if (sourceX >= width)
                    {
                        sourceX = width - 1;
                    }

                    if (sourceY < 0)
                    {
                        sourceY = 0;
                    }

                    if (sourceY >= height)
                    {
                        sourceY = height - 1;
                    }

                    int color;

                    // Background pixels become 16711935, whose top byte is 0, so createRGBImage
                    // with processAlpha true treats them as fully transparent.
                    if (((color = ImageUtil.tempRgb[sourceX + sourceY * width]) & 16777215) == keyColor)
                    {
                        color = 16711935;
                    }

                    scaledPixels[column + row * scaledWidth] = color;
                }
            }

            // scaledPixels is reused for each level, laid out at scaledWidth per row.
            images[paletteIndex][level] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
        }

        System.gc();
        cachePut(makeKey(spriteId, frameId, false, false), entry);
    }

    /**
     * Looks up the entry for frame 0 of the sprite whatever frameId is passed, and fills dest
     * through copyIndexedRows. It returns null when the entry is missing, when stride or the
     * frame height is 0, or when the copy fails. Entries without indices leave dest untouched.
     */
    public static int[] renderPixels(int[] dest, int spriteId, int frameId, int zoom, int stride, int offset, int startRow, int endRow, int transform, boolean mirrored)
    {
        SpriteCache entry;

        if ((entry = cacheGet(makeKey(spriteId, 0, false, false))) == null)
        {
            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(0).append(" yet!");
            return null;
        }

        int paletteIndex = currentPalette;
        boolean blend = alphaBlend;
        int scale = alphaScale;
        int[] colors = null;
        byte[] indices = null;
        int[] alphas = null;

        // Indices are used when present and the entry either lacks ARGB pixels or was built with
        // another palette.
        if (entry.indexedPixels != null && (entry.rgbPixels == null || paletteIndex != entry.palette))
        {
            // Recoloured rows are taken before the base rows when the sheet has them.
            if (recoloredPalettes[spriteId] != null)
            {
                colors = recoloredPalettes[spriteId][paletteIndex];
            }
            else
            {
                colors = basePalettes[spriteId][paletteIndex];
            }

            if (blend)
            {
                int[][] base = basePalettes[spriteId];
                int alphaIndex;

                // The alpha table is built only while blending. Example: with offsetPalette true
                // and palette 0 it comes from base palette 1, and an entry whose low byte is 200
                // at scale 128 gives alpha 200 * 128 >> 8 = 100. Scale -1 uses the base row
                // itself, whose low bytes are taken later.
                if (offsetPalette)
                {
                    alphaIndex = paletteIndex + 1;
                }
                else
                {
                    alphaIndex = 0;
                }

                if (alphaIndex < base.length)
                {
                    if (scale != -1)
                    {
                        alphas = new int[base[alphaIndex].length];

                        for (int index = 0; index < alphas.length; ++index)
                        {
                            alphas[index] = (base[alphaIndex][index] & 255) * scale >> 8;
                        }
                    }
                    else
                    {
                        alphas = base[alphaIndex];
                    }
                }
            }

            indices = entry.indexedPixels;
        }

        // Width and height are read as unsigned 16-bit values.
        int frameWidth = entry.frameInfo[0] & 0xFFFF;
        int frameHeight = entry.frameInfo[1] & 0xFFFF;
        int rows = stride;

        if (rows == 0)
        {
            return null;
        }

        if (frameHeight == 0)
        {
            return null;
        }

        // The copy is split at the frame width: columns 0 to split first, then split to stride
        // when stride is wider.
        int split = rows;

        if (frameWidth < rows)
        {
            split = frameWidth;
        }

        try
        {
            if (indices != null)
            {
                if (split > 0)
                {
                    // Both calls pass offset 0 and flags 0, so rows are placed from startRow *
                    // stride in dest.
                    copyIndexedRows(entry, dest, alphas, 0, 0, split, startRow, endRow, rows, colors, indices, 0);
                }

                if (split < rows)
                {
                    copyIndexedRows(entry, dest, alphas, 0, split, rows, startRow, endRow, rows, colors, indices, 0);
                }
            }
        }
        catch (Exception exception)
        {
            // A failed size check in copyIndexedRows throws, and the method returns null after
            // printing the trace; rows copied before the failure stay in dest.
            exception.printStackTrace();
            return null;
        }

        return dest;
    }

    /**
     * Fills dest rows startRow up to endRow, exclusive, with palette colours of indices: each row
     * writes endColumn - startColumn pixels from column startColumn of a dest row stride wide,
     * reading from the start of the frame row less offset. The blend path takes each pixel's top
     * byte from alphas. Sizes are checked before each row and an Exception is thrown on failure.
     * The loop tests only for equality, so endRow must be reachable by counting up from startRow.
     */
    private static void copyIndexedRows(SpriteCache entry, int[] dest, int[] alphas, int offset, int startColumn, int endColumn, int startRow, int endRow, int stride, int[] colors, byte[] indices, int flags) throws Exception
    {
        int row = startRow;
        int position = startRow * stride + startColumn;

        if ((flags & flipMask) != 0)
        {
            // With the flip bit, output starts at dest[0] and later rows are placed relative to
            // startRow.
            position = 0;
        }

        int frameWidth = entry.frameInfo[0] & 0xFFFF;

        if (alphaBlend)
        {
            while (row != endRow)
            {
                // source is recomputed from the row number, so each row starts at the frame's row
                // start whatever the previous row's length.
                int source = row * frameWidth - offset;
                int column = startColumn;

                if (dest.length < endColumn || indices.length < source + endColumn - startColumn)
                {
                    Debug.log("Smth wrong in PrepareRGBArray");
                    Debug.dump();
                    throw new Exception();
                }

                for (; column < endColumn; ++column)
                {
                    // The alpha table's low byte becomes the top byte of the pixel, and the
                    // palette colour's low 24 bits are added below it.
                    dest[position] = ((alphas[indices[source] & 255] & 255) << 24 & -16777216) + (colors[indices[source] & 255] & 16777215);
                    ++source;
                    ++position;
                }

                ++row;
                int rowStart;

                if ((flags & flipMask) != 0)
                {
                    rowStart = (row - startRow) * stride;
                }
                else
                {
                    rowStart = row * stride;
                }

                position = rowStart + startColumn;
            }
        }
        else
        {
            while (row != endRow)
            {
                int source = row * frameWidth - offset;
                int column = startColumn;

                if (dest.length < position + endColumn - startColumn || indices.length < source + endColumn - startColumn)
                {
                    Debug.log("Smth wrong in PrepareRGBArray");
                    Debug.dump();
                    throw new Exception();
                }

                for (; column < endColumn; ++column)
                {
                    dest[position] = colors[indices[source] & 255];
                    ++source;
                    ++position;
                }

                ++row;
                int rowStart;

                if ((flags & flipMask) != 0)
                {
                    rowStart = (row - startRow) * stride;
                }
                else
                {
                    rowStart = row * stride;
                }

                position = rowStart + startColumn;
            }
        }
    }

    /**
     * Returns how many palette rows sheet slot 167 has, whatever arguments are passed; that slot
     * must have been prepared, or the access fails.
     */
    public static int getPaletteCount(int spriteId, int frameId, boolean isTexture)
    {
        return basePalettes[167].length;
    }

    /**
     * Forwards to renderSpriteToArray with no dest and with returnBuffer and toImage false, so the
     * sprite is drawn through GameCanvas.graphics and the result is null whatever returnBuffer is.
     */
    public static int[] renderToBuffer(int spriteId, int frameId, int scale, int x, int y, int clipWidth, int clipHeight, int transform, boolean isTexture, boolean returnBuffer)
    {
        return renderSpriteToArray(spriteId, frameId, scale, x, y, clipWidth, clipHeight, transform, isTexture, false, null, false);
    }

    /**
     * Renders frame 4 of sheet 169 at the given scale and clip size, unflipped at the origin, into
     * ImageUtil.debugImage and returns null; the other arguments do not change the result.
     */
    public static int[] renderPresetSprite(int spriteId, int frameId, int scale, int x, int y, int clipWidth, int clipHeight, int transform, boolean isTexture, boolean returnBuffer, boolean toImage)
    {
        return renderSpriteToArray(169, 4, scale, 0, 0, clipWidth, clipHeight, 0, false, true, null, true);
    }

    /**
     * Scales a prepared frame by scale, mirrors it by transform bits 0 and 1, clips it to
     * clipWidth × clipHeight around the anchor x, y, and resamples it by nearest neighbour into an
     * ARGB buffer. The block is drawn at the clipped position, or returned as tempRgb when
     * returnBuffer is set, or turned into ImageUtil.debugImage when toImage is set. It returns
     * null when the frame is not prepared, when a scaled side is zero, when the visible area does
     * not fit tempRgb, or when nothing is visible.
     */
    public static int[] renderSpriteToArray(int spriteId, int frameId, int scale, int x, int y, int clipWidth, int clipHeight, int transform, boolean isTexture, boolean returnBuffer, int[] dest, boolean toImage)
    {
        SpriteCache entry;

        if ((entry = cacheGet(makeKey(spriteId, frameId, false, isTexture))) == null)
        {
            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
            return null;
        }

        // From here spriteId is the palette-table index.
        if (isTexture)
        {
            spriteId += 179;
        }

        int paletteIndex = currentPalette;
        boolean blend = alphaBlend;
        int alphaLevel = alphaScale;
        int[] colors = null;
        byte[] indices = null;
        int[] alphas = null;
        int[] rgb = null;

        if (entry.indexedPixels != null && (entry.rgbPixels == null || paletteIndex != entry.palette))
        {
            // When recoloredPalettes has no row for the sprite, colors stays null.
            if (recoloredPalettes[spriteId] != null)
            {
                colors = recoloredPalettes[spriteId][paletteIndex];
            }

            if (blend)
            {
                int[][] base = basePalettes[spriteId];
                int alphaIndex;

                if (offsetPalette)
                {
                    alphaIndex = paletteIndex + 1;
                }
                else
                {
                    alphaIndex = 0;
                }

                if (alphaIndex < base.length)
                {
                    if (alphaLevel != -1)
                    {
                        alphas = new int[base[alphaIndex].length];

                        for (int index = 0; index < alphas.length; ++index)
                        {
                            alphas[index] = (base[alphaIndex][index] & 255) * alphaLevel >> 8;
                        }
                    }
                    else
                    {
                        alphas = base[alphaIndex];
                    }
                }
                else
                {
                    // No alpha row for this palette: the frame is drawn without blending.
                    blend = false;
                }
            }

            indices = entry.indexedPixels;
        }
        else
        {
            // ARGB path: rgbPixels are copied as they are, and the current palette has no effect.
            rgb = entry.rgbPixels;
        }

        int frameWidth = entry.frameInfo[0] & 0xFFFF;
        int frameHeight = entry.frameInfo[1] & 0xFFFF;
        short offsetX = entry.frameInfo[2];
        short offsetY = entry.frameInfo[3];
        int clipLeft = 0;
        int clipTop = 0;
        int clipRight = 0;
        int clipBottom = 0;
        // The frame's edges relative to the anchor, scaled. Example with exact values: frameWidth
        // 20, offsetX -10 and scale 2048 give left -5, right 5 and scaledWidth 10.
        int left = GameCanvas.fixedToInt(offsetX * scale);
        int top = GameCanvas.fixedToInt(offsetY * scale);
        int right = GameCanvas.fixedToInt((frameWidth + offsetX) * scale);
        int bottom = GameCanvas.fixedToInt((frameHeight + offsetY) * scale);
        int scaledWidth = right - left;
        int scaledHeight = bottom - top;

        if (scaledWidth == 0)
        {
            return null;
        }

        if (scaledHeight == 0)
        {
            return null;
        }

        int startX;
        int endX;
        int stepX;
        int drawX;

        // Unmirrored, the sprite spans x + left to x + right: clipRight counts columns past
        // clipWidth, clipLeft columns left of 0, and x moves right by clipLeft so drawX lands on
        // 0.
        if ((transform & 1) == 0)
        {
            if (x + right > clipWidth)
            {
                clipRight = x + right - clipWidth;
            }

            if (x + left < 0)
            {
                clipLeft = -(x + left);
                x += clipLeft;
            }

            startX = clipLeft;
            endX = scaledWidth - clipRight;
            stepX = 1;
            drawX = x + left;
        }
        else
        {
            // Mirrored, the sprite spans x - right to x - left and is walked from its last column.
            // The part below 0 holds the high source columns, so it is counted in clipRight, and
            // the part past clipWidth in clipLeft. Example: x 3, left 0, right 10 give clipRight
            // 7, x 10 and drawX 0.
            if (x - left > clipWidth)
            {
                clipLeft = x - left - clipWidth;
            }

            if (x - right < 0)
            {
                clipRight = -(x - right);
                x += clipRight;
            }

            startX = scaledWidth - 1 - clipRight;
            endX = clipLeft - 1;
            stepX = -1;
            drawX = x - right;
        }

        int startY;
        int endY;
        int stepY;
        int drawY;

        // The vertical case flips on bit 1 in the same way, with top and bottom in place of left
        // and right.
        if ((transform & 2) == 0)
        {
            if (y + bottom > clipHeight)
            {
                clipBottom = y + bottom - clipHeight;
            }

            if (y + top < 0)
            {
                clipTop = -(y + top);
                y += clipTop;
            }

            startY = clipTop;
            endY = scaledHeight - clipBottom;
            stepY = 1;
            drawY = y + top;
        }
        else
        {
            if (y - top > clipHeight)
            {
                clipTop = y - top - clipHeight;
            }

            if (y - bottom < 0)
            {
                clipBottom = -(y - bottom);
                y += clipBottom;
            }

            startY = scaledHeight - 1 - clipBottom;
            endY = clipTop - 1;
            stepY = -1;
            drawY = y - bottom;
        }

        // The visible block must fit tempRgb, which the draw and return paths read.
        if ((scaledWidth - clipLeft - clipRight) * (scaledHeight - clipTop - clipBottom) >= ImageUtil.tempRgb.length)
        {
            return null;
        }

        if (scaledWidth - clipLeft - clipRight > 0 && scaledHeight - clipTop - clipBottom > 0)
        {
            int firstColumn = startX;
            int firstRow = startY;
            int stepU;
            // stepU is the source distance per output pixel in fixed point. Taking FIXED_ONE as
            // 4096, scale 2048 gives 4096 * 4096 / 2048 = 8192, two source pixels per output
            // pixel.
            int stepV = stepU = GameCanvas.FIXED_ONE * GameCanvas.FIXED_ONE / scale;
            int u;

            if (stepX > 0)
            {
                u = firstColumn * stepU;
            }
            else
            {
                // Mirrored columns start inside the far end of the last source column, less the
                // clipped columns, and step back by stepU.
                u = ((frameWidth - 1) << 12) - clipRight * stepU + GameCanvas.FIXED_ONE - 1;
            }

            int v;

            if (stepY > 0)
            {
                v = firstRow * stepV;
            }
            else
            {
                v = ((frameHeight - 1) << 12) - clipBottom * stepV + GameCanvas.FIXED_ONE - 1;
            }

            int deltaU = stepU * stepX;
            int deltaV = stepV * stepY;
            // Output rows are packed at rowWidth, the visible width, from index 0.
            int position = 0;
            int rowWidth = scaledWidth - clipLeft - clipRight;
            int[] output;

            if (dest == null)
            {
                output = ImageUtil.tempRgb;
            }
            else
            {
                output = dest;
            }

            int skippedRows = 0;

            if (indices != null)
            {
                int row = firstRow;

                if (blend)
                {
                    for (; row != endY; row += stepY)
                    {
                        int sourceY = v >> 12;
                        int sourceU = u;
                        int rowOffset = sourceY * frameWidth;
                        int lineStart = position;

                        // Rows whose source row lies past the frame are left unwritten and
                        // counted; the final height drops by that count, which cuts rows from the
                        // bottom of the block. Rows with a negative source row are left unwritten
                        // but not counted.
                        if (sourceY >= 0 && sourceY < frameHeight)
                        {
                            for (int column = firstColumn; column != endX; column += stepX)
                            {
                                int sourceX = sourceU >> 12;
                                output[position] = ((alphas[indices[sourceX + rowOffset] & 255] & 255) << 24 & -16777216) + (colors[indices[sourceX + rowOffset] & 255] & 16777215);
                                ++position;
                                sourceU += deltaU;
                            }
                        }
                        else if (sourceY >= 0)
                        {
                            ++skippedRows;
                        }

                        // Each row restarts at lineStart + rowWidth, so a skipped row still keeps
                        // its place in the buffer.
                        position = lineStart + rowWidth;
                        v += deltaV;
                    }
                }
                else
                {
                    for (; row != endY; row += stepY)
                    {
                        int sourceY = v >> 12;
                        int sourceU = u;
                        int rowOffset = sourceY * frameWidth;
                        int lineStart = position;

                        if (sourceY >= 0 && sourceY < frameHeight)
                        {
                            for (int column = firstColumn; column != endX; column += stepX)
                            {
                                output[position] = colors[indices[(sourceU >> 12) + rowOffset] & 255];
                                ++position;
                                sourceU += deltaU;
                            }
                        }
                        else if (sourceY >= 0)
                        {
                            ++skippedRows;
                        }

                        position = lineStart + rowWidth;
                        v += deltaV;
                    }
                }
            }
            else
            {
                for (int row = firstRow; row != endY; row += stepY)
                {
                    int sourceY = v >> 12;
                    int sourceU = u;
                    int rowOffset = sourceY * frameWidth;
                    int lineStart = position;

                    if (sourceY >= 0 && sourceY < frameHeight)
                    {
                        for (int column = firstColumn; column != endX; column += stepX)
                        {
                            output[position] = rgb[(sourceU >> 12) + rowOffset];
                            ++position;
                            sourceU += deltaU;
                        }
                    }
                    else if (sourceY >= 0)
                    {
                        ++skippedRows;
                    }

                    position = lineStart + rowWidth;
                    v += deltaV;
                }
            }

            // All three outcomes read tempRgb, with a row length equal to the visible width.
            if (toImage)
            {
                ImageUtil.debugImage = Image.createRGBImage(ImageUtil.tempRgb, scaledWidth - clipLeft - clipRight, scaledHeight - clipTop - clipBottom - skippedRows, true);
                return null;
            }

            if (returnBuffer)
            {
                return ImageUtil.tempRgb;
            }

            // drawRGB with processAlpha true leaves pixels with zero alpha undrawn.
            GameCanvas.graphics.drawRGB(ImageUtil.tempRgb, 0, scaledWidth - clipLeft - clipRight, drawX, drawY, scaledWidth - clipLeft - clipRight, scaledHeight - clipTop - clipBottom - skippedRows, true);
            return null;
        }

        return null;
    }

    /**
     * Stretches a prepared texture frame to width × height and draws it at x, y on
     * GameCanvas.graphics, clipped to the screen. Transform bit 1 flips it vertically; there is no
     * horizontal mirroring. Colours come from the entry's zoomPalettes when it has them, then from
     * the recoloured, then from the base palettes.
     */
    public static void drawSprite(int spriteId, int frameId, int width, int height, int x, int y, int transform)
    {
        int screenWidth = GameCanvas.screenWidth;
        int screenHeight = GameCanvas.screenHeight;
        SpriteCache entry;

        if ((entry = cacheGet(makeKey(spriteId, frameId, false, true))) == null)
        {
            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
            return;
        }

        spriteId += 179;

        int paletteIndex = currentPalette;
        int[] colors = null;
        byte[] indices = null;
        int[] rgb = null;

        if (entry.indexedPixels != null && (entry.rgbPixels == null || paletteIndex != entry.palette))
        {
            if (entry.zoomPalettes != null)
            {
                colors = entry.zoomPalettes[paletteIndex];
            }
            else if (recoloredPalettes[spriteId] != null)
            {
                colors = recoloredPalettes[spriteId][paletteIndex];
            }
            else
            {
                colors = basePalettes[spriteId][paletteIndex];
            }

            indices = entry.indexedPixels;
        }
        else
        {
            rgb = entry.rgbPixels;
        }

        int frameWidth = entry.frameInfo[0] & 0xFFFF;
        int frameHeight = entry.frameInfo[1] & 0xFFFF;
        short offsetX = entry.frameInfo[2];
        short offsetY = entry.frameInfo[3];
        int clipLeft = 0;
        int clipTop = 0;
        int clipRight = 0;
        int clipBottom = 0;
        // scaleX and scaleY come from fixedDiv on the target and frame sizes shifted into fixed
        // point; the sampling steps below divide FIXED_ONE squared by them, one per axis.
        int scaleX = GameCanvas.fixedDiv(width << 12, frameWidth << 12);
        int scaleY = GameCanvas.fixedDiv(height << 12, frameHeight << 12);
        int left = GameCanvas.fixedToInt(offsetX * scaleX);
        int top = GameCanvas.fixedToInt(offsetY * scaleY);
        int right = GameCanvas.fixedToInt((frameWidth + offsetX) * scaleX);
        int bottom = GameCanvas.fixedToInt((frameHeight + offsetY) * scaleY);
        int scaledWidth = right - left;
        int scaledHeight = bottom - top;

        if (scaledWidth == 0)
        {
            return;
        }

        if (scaledHeight == 0)
        {
            return;
        }

        // Horizontal clipping uses x itself as the left edge and x + right as the right edge.
        if (x + right > screenWidth)
        {
            clipRight = x + right - screenWidth;
        }

        if (x < 0)
        {
            clipLeft = -x;
            x += clipLeft;
        }

        int startX = clipLeft;
        int endX = scaledWidth - clipRight;
        int drawX = x;
        int startY;
        int endY;
        int stepY;
        int drawY;

        if ((transform & 2) == 0)
        {
            if (y + bottom > screenHeight)
            {
                clipBottom = y + bottom - screenHeight;
            }

            if (y < 0)
            {
                clipTop = -y;
                y += clipTop;
            }

            startY = clipTop;
            endY = scaledHeight - clipBottom;
            stepY = 1;
            drawY = y;
        }
        else
        {
            // Flipped, the sprite spans y - bottom to y; rows past the screen bottom go into
            // clipTop and rows above 0 into clipBottom.
            if (y > screenHeight)
            {
                clipTop = y - screenHeight;
            }

            if (y - bottom < 0)
            {
                clipBottom = -(y - bottom);
                y += clipBottom;
            }

            startY = scaledHeight - 1 - clipBottom;
            endY = clipTop - 1;
            stepY = -1;
            drawY = y - bottom;
        }

        if ((scaledWidth - clipLeft - clipRight) * (scaledHeight - clipTop - clipBottom) >= ImageUtil.tempRgb.length)
        {
            return;
        }

        if (scaledWidth - clipLeft - clipRight > 0 && scaledHeight - clipTop - clipBottom > 0)
        {
            int firstColumn = startX;
            int firstRow = startY;
            int stepU = GameCanvas.FIXED_ONE * GameCanvas.FIXED_ONE / scaleX;
            int stepV = GameCanvas.FIXED_ONE * GameCanvas.FIXED_ONE / scaleY;
            // Columns always run forward, starting past the clipped columns.
            int u = firstColumn * stepU;
            int v;

            if (stepY > 0)
            {
                v = firstRow * stepV;
            }
            else
            {
                v = ((frameHeight - 1) << 12) - clipBottom * stepV + GameCanvas.FIXED_ONE - 1;
            }

            int deltaU = stepU;
            int deltaV = stepV * stepY;
            int position = 0;
            int rowWidth = scaledWidth - clipLeft - clipRight;
            int[] output = ImageUtil.tempRgb;
            int skippedRows = 0;

            if (indices != null)
            {
                for (int row = firstRow; row != endY; row += stepY)
                {
                    int sourceY = v >> 12;
                    int sourceU = u;
                    int rowOffset = sourceY * frameWidth;
                    int lineStart = position;

                    if (sourceY >= 0 && sourceY < frameHeight)
                    {
                        for (int column = firstColumn; column != endX; ++column)
                        {
                            output[position] = colors[indices[(sourceU >> 12) + rowOffset] & 255];
                            ++position;
                            sourceU += deltaU;
                        }
                    }
                    else if (sourceY >= 0)
                    {
                        ++skippedRows;
                    }

                    position = lineStart + rowWidth;
                    v += deltaV;
                }
            }
            else
            {
                for (int row = firstRow; row != endY; row += stepY)
                {
                    int sourceY = v >> 12;
                    int sourceU = u;
                    int rowOffset = sourceY * frameWidth;
                    int lineStart = position;

                    if (sourceY >= 0 && sourceY < frameHeight)
                    {
                        for (int column = firstColumn; column != endX; ++column)
                        {
                            output[position] = rgb[(sourceU >> 12) + rowOffset];
                            ++position;
                            sourceU += deltaU;
                        }
                    }
                    else if (sourceY >= 0)
                    {
                        ++skippedRows;
                    }

                    position = lineStart + rowWidth;
                    v += deltaV;
                }
            }

            GameCanvas.graphics.drawRGB(ImageUtil.tempRgb, 0, scaledWidth - clipLeft - clipRight, drawX, drawY, scaledWidth - clipLeft - clipRight, scaledHeight - clipTop - clipBottom - skippedRows, true);
        }
    }

    /**
     * Prepares a sprite frame for the pixel scheme with one zoom row; in precalculated mode levels
     * -1 makes prepareFrame return without preparing.
     */
    public static void prepare(int spriteId, int frameId)
    {
        prepareFrame(spriteId, frameId, null, -1, false);
    }

    /**
     * Prepares a sprite frame: precalculated mode builds levels pre-scaled images, while the pixel
     * scheme builds one zoom row whatever levels is.
     */
    public static void prepareZoomLevels(int spriteId, int frameId, int levels)
    {
        prepareFrame(spriteId, frameId, null, levels, false);
    }

    /**
     * Routes preparation by mode: precalculated builds pre-scaled images and needs levels above 0,
     * whatever paletteIds and isTexture say; otherwise prepareSprite builds the pixel entry with
     * one zoom row.
     */
    private static void prepareFrame(int spriteId, int frameId, int[] paletteIds, int levels, boolean isTexture)
    {
        if (precalculated)
        {
            if (levels <= 0)
            {
                new StringBuffer().append(levels).append(" level to precalc!");
                return;
            }

            prepareZoomedImages(spriteId, frameId, levels, -1);
            return;
        }

        prepareSprite(spriteId, frameId, paletteIds, isTexture, 1);
    }

    /**
     * Prepares a texture frame for the pixel scheme with zoomLevels private rows; every sheet
     * palette is prepared and the frame is treated as a texture whatever paletteIds and isTexture
     * say. Does nothing in precalculated mode.
     */
    public static void prepareTexture(int spriteId, int frameId, int[] paletteIds, boolean isTexture, int zoomLevels)
    {
        if (precalculated)
        {
            new StringBuffer().append(-1).append(" level to precalc!");
            return;
        }

        prepareSprite(spriteId, frameId, null, true, zoomLevels);
    }

    /**
     * Prepares animation 0 of sheet 162, whatever arguments are passed.
     */
    public static void prepareDefaultAnimation(int spriteId, int animId)
    {
        prepareAnimation(162, 0, null, false);
    }

    /**
     * Builds an animation record: for each step it prepares the step's frame and copies the step's
     * time, offsets, flags and frame id, then stores the record under the animation key, replacing
     * any earlier one. The frames go through prepareFrame with levels -1, so in precalculated mode
     * they are not prepared and drawing the sequence finds nothing.
     */
    public static void prepareAnimation(int spriteId, int animId, int[] paletteIds, boolean isTexture)
    {
        SpriteCache entry = new SpriteCache(spriteId, -1, animId, isTexture);
        SpriteSheet sheet;

        if (isTexture)
        {
            sheet = ImageUtil.textureSheets[spriteId];
        }
        else
        {
            sheet = ImageUtil.spriteSheets[spriteId];
        }

        int frameCount = sheet.getSequenceLength(animId);
        entry.entryCount = frameCount;
        // Five values per animation frame: time, x offset, y offset, flags, frame id
        entry.sequenceEntries = new short[frameCount * 5];

        for (int index = 0; index < frameCount; ++index)
        {
            int frame = sheet.getStepFrame(animId, index);
            prepareFrame(spriteId, frame, null, -1, isTexture);
            entry.sequenceEntries[index * 5] = (short)sheet.getStepTime(animId, index);
            // Offsets and flags are read by the absolute step, seqStart plus the
            // index; the time and frame id use the relative index.
            entry.sequenceEntries[index * 5 + 1] = (short)sheet.getStepOffsetX(sheet.seqStart[animId] + index);
            entry.sequenceEntries[index * 5 + 2] = (short)sheet.getStepOffsetY(sheet.seqStart[animId] + index);
            entry.sequenceEntries[index * 5 + 3] = (short)sheet.stepFlags[sheet.seqStart[animId] + index];
            entry.sequenceEntries[index * 5 + 4] = (short)frame;
        }

        cachePut(makeKey(spriteId, animId, true, isTexture), entry);
    }

    /**
     * Removes the cached entry of a sprite frame.
     */
    public static void freeSpriteFrame(int spriteId, int frameId)
    {
        freeFrame(spriteId, frameId, false);
    }

    /**
     * Removes one frame entry from the cache; the sheet's shared palettes stay until freePalettes.
     */
    public static void freeFrame(int spriteId, int frameId, boolean isTexture)
    {
        cacheRemove(makeKey(spriteId, frameId, false, isTexture));
    }

    /**
     * Drops a sheet slot's base and recoloured palettes, so the next preparation copies them
     * afresh from the sheet. spriteId is the table index, so a texture passes its id plus 179.
     * Entries still cached for the sheet do not find their palettes until it is prepared again.
     */
    public static void freePalettes(int spriteId)
    {
        if (basePalettes[spriteId] != null)
        {
            for (int index = 0; index < basePalettes[spriteId].length; ++index)
            {
                basePalettes[spriteId][index] = null;
            }
        }

        if (recoloredPalettes[spriteId] != null)
        {
            for (int index = 0; index < recoloredPalettes[spriteId].length; ++index)
            {
                recoloredPalettes[spriteId][index] = null;
            }
        }

        basePalettes[spriteId] = null;
        recoloredPalettes[spriteId] = null;
    }

    /**
     * Steps that share a frame remove it once, and the later removals find nothing. Frames also
     * used by another animation or drawn alone are removed as well.
     */
    public static void freeAnimation(int spriteId, int animId, boolean isTexture)
    {
        SpriteCache entry;

        // Looks up the sequence as prepareAnimation stored it, then removes the cached frames
        // listed in it, and the record itself.
        if ((entry = cacheGet(makeKey(spriteId, animId, true, isTexture))) == null)
        {
            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(animId).append(" yet!");
            return;
        }

        // Field 4 of each step is the frame id stored by prepareAnimation.
        for (int index = 0; index < entry.entryCount; ++index)
        {
            cacheRemove(makeKey(spriteId, entry.sequenceEntries[index * 5 + 4], false, isTexture));
        }

        cacheRemove(makeKey(spriteId, animId, true, isTexture));
    }

    /**
     * Draws a non-texture frame at scale, anchored at x, y.
     */
    public static void drawFrame(int spriteId, int frameId, int scale, int x, int y, int transform)
    {
        drawSpriteFlipped(spriteId, frameId, scale, x, y, transform, false);
    }

    /**
     * Draws a prepared frame in either scheme. Precalculated mode picks the pre-scaled image for
     * the current palette whose level matches the scale and hands the transform to the drawing
     * call; the pixel scheme resamples the frame through renderToBuffer, clipped to the screen.
     * The precalculated path looks up the non-texture key whatever isTexture says.
     */
    public static void drawSpriteFlipped(int spriteId, int frameId, int scale, int x, int y, int transform, boolean isTexture)
    {
        if (precalculated)
        {
            SpriteCache entry;

            if ((entry = cacheGet(makeKey(spriteId, frameId, false, false))) != null)
            {
                // The current palette's image set must have been prepared; otherwise this slot is
                // null.
                Image[] frames = entry.images[currentPalette];
                int levels = frames.length;

                if (scale > GameCanvas.FIXED_ONE)
                {
                    scale = GameCanvas.FIXED_ONE;
                }

                // scale is capped at full size, then the level is levels * scale rounded up, less
                // one: fixedToInt adds back the half, so 4 levels at scale 4096 give (16384 - 1) >>
                // 12 = 3, and at scale 1024 they give 0. A scale of 0 takes level 0 too.
                int level = GameCanvas.fixedToInt(levels * scale - GameCanvas.FIXED_HALF - 1);

                if (level < 0)
                {
                    level = 0;
                }

                int infoIndex = level << 2;
                short[] info = entry.frameInfo;
                // Each level stores its own scaled offsets, which are added to the anchor.
                int drawX = x + info[infoIndex + 2];
                int drawY = y + info[infoIndex + 3];
                Image image = frames[level];
                // transform is looked up in SpriteSheet.flipMap before being passed on; the anchor
                // 20 equals Graphics.TOP | Graphics.LEFT.
                GameCanvas.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), drawX, drawY, SpriteSheet.flipMap[transform], 20);
                return;
            }

            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" pal: ").append(currentPalette).append(" yet!");
        }
        else
        {
            renderToBuffer(spriteId, frameId, scale, x, y, GameCanvas.screenWidth, GameCanvas.screenHeight, transform, isTexture, false);
        }
    }

    /**
     * Draws the sequence step that time falls in, out of duration, and returns whether the last
     * step has been reached, or the first when reverse is set. Returns true when the animation is
     * not prepared. duration must not be 0.
     */
    public static boolean drawSequenceFrame(int spriteId, int animId, int scale, int x, int y, int transform, int time, int duration, boolean reverse)
    {
        SpriteCache entry;

        if ((entry = cacheGet(makeKey(spriteId, animId, true, false))) == null)
        {
            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(animId).append(" yet!");
            return true;
        }

        boolean finished = false;
        int totalTime = 0;

        // The total of the step times, field 0 of each step.
        for (int index = 0; index < entry.entryCount; ++index)
        {
            totalTime += entry.sequenceEntries[index * 5];
        }

        // When no frame is found, the time is at the sequence's end: its last frame forward, its
        // first in reverse.
        int current = entry.entryCount - 1;
        // time is mapped onto the sequence's own time. Example: step times 2, 3 and 5, duration
        // 100, time 40 give remaining 4; forward, 4 - 2 = 2 and 2 - 3 < 0 pick step 1; in reverse,
        // 4 - 5 < 0 picks step 2.
        int remaining = time * totalTime / duration;

        if (reverse)
        {
            current = 0;

            for (int index = entry.entryCount - 1; index >= 0; --index)
            {
                if ((remaining -= entry.sequenceEntries[index * 5]) < 0)
                {
                    current = index;
                    break;
                }
            }
        }
        else
        {
            for (int index = 0; index < entry.entryCount; ++index)
            {
                if ((remaining -= entry.sequenceEntries[index * 5]) < 0)
                {
                    current = index;
                    break;
                }
            }
        }

        // finished is set as soon as the end step is chosen, at the start of that step, not after
        // it has run.
        if (reverse)
        {
            if (current <= 0)
            {
                current = 0;
                finished = true;
            }
        }
        else if (current >= entry.entryCount - 1)
        {
            current = entry.entryCount - 1;
            finished = true;
        }

        // Step offsets scale with the frame and change sign along each mirrored axis.
        int offsetX = GameCanvas.fixedToInt(entry.sequenceEntries[current * 5 + 1] * scale);
        int offsetY = GameCanvas.fixedToInt(entry.sequenceEntries[current * 5 + 2] * scale);
        int drawX;

        if ((transform & 1) != 0)
        {
            drawX = x - offsetX;
        }
        else
        {
            drawX = x + offsetX;
        }

        int drawY;

        if ((transform & 2) != 0)
        {
            drawY = y - offsetY;
        }
        else
        {
            drawY = y + offsetY;
        }

        // The step's own flags are XOR-ed with transform, so a mirrored step drawn mirrored
        // appears unmirrored.
        drawSpriteFlipped(spriteId, entry.sequenceEntries[current * 5 + 4], scale, drawX, drawY, entry.sequenceEntries[current * 5 + 3] ^ transform, false);
        return finished;
    }

    // Draws the texture column by column between a top edge and a bottom edge that are interpolated across the columns.
    public static void drawScaledSprite(int spriteId, int frameId, int left, int right, int topLeft, int topRight, int bottomRight, int bottomLeft, int extra, boolean option)
    {
        // Needs a positive width and bottoms at or below tops, and some column between 0 and 240;
        // the 240-column and 320-row limits below bound the drawn block.
        if (right > left && bottomLeft >= topLeft && bottomRight >= topRight)
        {
            if (right > 0 && left < 240)
            {
                SpriteCache entry;

                if ((entry = cacheGet(makeKey(spriteId, frameId, false, true))) == null)
                {
                    new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
                    return;
                }

                spriteId += 179;

                int paletteIndex = currentPalette;
                int frameWidth = entry.frameInfo[0] & 0xFFFF;
                int frameHeight = entry.frameInfo[1] & 0xFFFF;
                int columns;
                int span = columns = right - left;
                int textureWidth = frameWidth << 12;
                // Per output column, deltaU advances the texture column and deltaTop and
                // deltaBottom the edges, all in 12-bit fixed point. Example: a 64-wide texture
                // over 128 columns gives deltaU 2048, half a texel per column.
                int deltaU = textureWidth / columns;
                int u = 0;
                int topSpan = topRight - topLeft;
                int deltaTop = (topSpan << 12) / columns;
                int bottomSpan = bottomRight - bottomLeft;
                int deltaBottom = (bottomSpan << 12) / columns;
                int slope = 0;

                // slope is columns per row of top-edge change, used to turn rows of the top edge
                // beyond row 319 into columns to skip.
                if (topRight != topLeft)
                {
                    slope = (span << 12) / Math.abs(topSpan);
                }

                int topEdge = topLeft << 12;
                int bottomEdge = bottomLeft << 12;

                // Columns left of 0 are skipped by advancing u and both edges by the same count.
                if (left < 0)
                {
                    int skip = -left;
                    columns -= skip;

                    if ((u = deltaU * skip) < 0 || u >= textureWidth)
                    {
                        return;
                    }

                    topEdge += deltaTop * skip;
                    bottomEdge += deltaBottom * skip;
                    topLeft = GameCanvas.fixedToInt(topEdge);
                    bottomLeft = GameCanvas.fixedToInt(bottomEdge);
                    left = 0;
                }

                int sourceColumn;

                if ((sourceColumn = GameCanvas.fixedToInt(u)) >= 0 && sourceColumn < frameWidth && columns > 0)
                {
                    // Columns past 240 are cut from the right, and the right edge heights are
                    // pulled back to match.
                    if (right > 240)
                    {
                        int skip = right - 240;
                        columns -= skip;
                        topRight = GameCanvas.fixedToInt((topRight << 12) - deltaTop * skip);
                        bottomRight = GameCanvas.fixedToInt((bottomRight << 12) - deltaBottom * skip);
                        right = 240;
                    }

                    // When the left end of the top edge is at or past row 320, the columns where
                    // it stays past that limit are skipped, counted through slope.
                    if (topLeft >= 320)
                    {
                        int skip = GameCanvas.fixedToInt((topLeft - 320 + 1) * slope);
                        columns -= skip;
                        left += skip;

                        if ((u += deltaU * skip) < 0 || u >= textureWidth)
                        {
                            return;
                        }

                        bottomLeft = GameCanvas.fixedToInt(bottomEdge += deltaBottom * skip);
                        topLeft = 319;
                        topEdge = 319 << 12;
                    }

                    // The same cut on the right end: columns whose top edge is past row 319 are
                    // removed and right moves in.
                    if (topRight >= 320)
                    {
                        int skip = GameCanvas.fixedToInt((topRight - 320 + 1) * slope);
                        columns -= skip;
                        right = left + columns;
                        bottomRight = GameCanvas.fixedToInt((bottomRight << 12) - deltaBottom * skip);
                        topRight = 319;
                    }

                    if (columns <= 0)
                    {
                        return;
                    }

                    int minY;

                    // The output block spans rows minY to maxY, clipped to 0 and 320, and the
                    // clipped columns; rows are stored columns apart.
                    if ((minY = Math.min(topLeft, topRight)) < 0)
                    {
                        minY = 0;
                    }

                    int maxY;

                    if ((maxY = Math.max(bottomRight, bottomLeft)) > 320)
                    {
                        maxY = 320;
                    }

                    int rows;

                    if ((rows = maxY - minY) <= 0)
                    {
                        return;
                    }

                    // The block must fit the shared tempRgb.
                    if (rows * columns >= ImageUtil.tempRgb.length)
                    {
                        return;
                    }

                    int[] colors = null;
                    byte[] indices = null;
                    int[] rgb = null;

                    if (entry.indexedPixels != null)
                    {
                        if (entry.zoomPalettes != null)
                        {
                            colors = entry.zoomPalettes[paletteIndex];
                        }
                        else if (recoloredPalettes[spriteId] != null)
                        {
                            colors = recoloredPalettes[spriteId][paletteIndex];
                        }
                        else
                        {
                            colors = basePalettes[spriteId][paletteIndex];
                        }

                        indices = entry.indexedPixels;
                    }
                    else
                    {
                        rgb = entry.rgbPixels;
                    }

                    int startY = GameCanvas.fixedToInt(topEdge);
                    int endY = GameCanvas.fixedToInt(bottomEdge);
                    int[] output = ImageUtil.tempRgb;

                    // Indexed and ARGB textures run the same column walk; only the colour lookup
                    // differs.
                    if (colors != null)
                    {
                        for (int column = left; column < right; ++column)
                        {
                            if (endY >= minY && startY < maxY)
                            {
                                int position = column - left;

                                // Rows above the top edge and below the bottom edge are set to 0,
                                // which has zero alpha, so each column is written in full.
                                for (int count = startY - minY - 1; count >= 0; --count)
                                {
                                    output[position] = 0;
                                    position += columns;
                                }

                                int bottomPosition = (rows - 1) * columns + column - left;

                                for (int count = maxY - endY - 1; count >= 0; --count)
                                {
                                    output[bottomPosition] = 0;
                                    bottomPosition -= columns;
                                }

                                if (startY < endY)
                                {
                                    int target = column - left;
                                    int v = 0;
                                    int lastRow = 0;
                                    int source = sourceColumn;
                                    // deltaV maps this column's height onto the whole texture
                                    // height. Example: frameHeight 64 over a column from row 100
                                    // to 132 gives 64 * 4096 / 32 = 8192, two texture rows per
                                    // output row.
                                    int deltaV = (frameHeight << 12) / (endY - startY);

                                    // A top edge above minY starts the texture partway down
                                    // instead of moving the target.
                                    if (startY < minY)
                                    {
                                        v = deltaV * (minY - startY);
                                        startY = minY;
                                    }
                                    else
                                    {
                                        target += columns * (startY - minY);
                                    }

                                    if (endY > maxY)
                                    {
                                        endY = maxY;
                                    }

                                    // The colour is fetched again only when the texture row
                                    // changes, and source moves down frameWidth for each texture
                                    // row passed.
                                    int color = colors[indices[source] & 255];

                                    for (; startY < endY; ++startY)
                                    {
                                        int sourceRow = v >> 12;

                                        if (lastRow != sourceRow)
                                        {
                                            source += (sourceRow - lastRow) * frameWidth;
                                            color = colors[indices[source] & 255];
                                            lastRow = sourceRow;
                                        }

                                        output[target] = color;
                                        target += columns;
                                        v += deltaV;
                                    }
                                }

                                // Advances the edges and the texture column for the next output
                                // column; the new heights are truncated by >> 12.
                                topEdge += deltaTop;
                                bottomEdge += deltaBottom;
                                u += deltaU;
                                startY = topEdge >> 12;
                                endY = bottomEdge >> 12;
                                sourceColumn = u >> 12;
                            }
                        }
                    }
                    else
                    {
                        for (int column = left; column < right; ++column)
                        {
                            if (endY >= minY && startY < maxY)
                            {
                                int position = column - left;

                                for (int count = startY - minY - 1; count >= 0; --count)
                                {
                                    output[position] = 0;
                                    position += columns;
                                }

                                int bottomPosition = (rows - 1) * columns + column - left;

                                for (int count = maxY - endY - 1; count >= 0; --count)
                                {
                                    output[bottomPosition] = 0;
                                    bottomPosition -= columns;
                                }

                                if (startY < endY)
                                {
                                    int target = column - left;
                                    int v = 0;
                                    int lastRow = 0;
                                    int source = sourceColumn;
                                    int deltaV = (frameHeight << 12) / (endY - startY);

                                    if (startY < minY)
                                    {
                                        v = deltaV * (minY - startY);
                                        startY = minY;
                                    }
                                    else
                                    {
                                        target += columns * (startY - minY);
                                    }

                                    if (endY > maxY)
                                    {
                                        endY = maxY;
                                    }

                                    int color = rgb[source];

                                    for (; startY < endY; ++startY)
                                    {
                                        int sourceRow = v >> 12;

                                        if (lastRow != sourceRow)
                                        {
                                            source += (sourceRow - lastRow) * frameWidth;
                                            color = rgb[source];
                                            lastRow = sourceRow;
                                        }

                                        output[target] = color;
                                        target += columns;
                                        v += deltaV;
                                    }
                                }

                                topEdge += deltaTop;
                                bottomEdge += deltaBottom;
                                u += deltaU;
                                startY = topEdge >> 12;
                                endY = bottomEdge >> 12;
                                sourceColumn = u >> 12;
                            }
                        }
                    }

                    // Draws the block at left, minY with a row length of columns.
                    GameCanvas.drawRgb(GameCanvas.graphics, output, 0, columns, left, minY, columns, rows, true, true, 0);
                }
            }
        }
    }

    /**
     * Height of a non-texture frame at scale, as getFrameValue gives it.
     */
    public static int getFrameHeight(int spriteId, int frameId, int unused, int scale)
    {
        return getFrameValue(spriteId, frameId, 1, scale, false);
    }

    /**
     * Returns one frameInfo field, valueIndex 0 to 3 for width, height, left and top, at the given
     * scale, or 0 when the frame is not prepared. Precalculated entries return the stored value of
     * the level drawSpriteFlipped would pick; pixel entries scale their single stored value.
     */
    public static int getFrameValue(int spriteId, int frameId, int valueIndex, int scale, boolean isTexture)
    {
        SpriteCache entry;

        if ((entry = cacheGet(makeKey(spriteId, frameId, false, isTexture))) == null)
        {
            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
            return 0;
        }
        else
        {
            int value;

            if (precalculated)
            {
                // In precalculated mode frameInfo holds four shorts per level, so its length over
                // 4 is the level count.
                int levels = entry.frameInfo.length >> 2;

                if (scale > GameCanvas.FIXED_ONE)
                {
                    scale = GameCanvas.FIXED_ONE;
                }

                int level = GameCanvas.fixedToInt(levels * scale - GameCanvas.FIXED_HALF - 1);

                if (level < 0)
                {
                    level = 0;
                }

                value = entry.frameInfo[(level << 2) + valueIndex];
            }
            else
            {
                value = GameCanvas.fixedToInt(entry.frameInfo[valueIndex] * scale);
            }

            return value;
        }
    }

    /**
     * Restores the default render state: palette 0, no alpha blending, and an alpha scale of -1.
     */
    public static void reset()
    {
        currentPalette = 0;
        alphaBlend = false;
        alphaScale = -1;
    }

    /**
     * Selects the palette row for later draws and leaves the blend settings as they are.
     */
    public static void setPaletteIndex(int paletteIndex)
    {
        currentPalette = paletteIndex;
    }

    /**
     * Sets palette, blending and alpha scale for later draws. A scale other than -1 is clamped to
     * 0 to 255: -5 becomes 0 and 300 becomes 255, while -1 keeps the alpha table unscaled.
     */
    public static void setRenderState(int paletteIndex, boolean blend, int scale)
    {
        currentPalette = paletteIndex;
        alphaBlend = blend;
        alphaScale = scale;

        if (scale != -1)
        {
            if (alphaScale < 0)
            {
                alphaScale = 0;
                return;
            }

            if (alphaScale > 255)
            {
                alphaScale = 255;
            }
        }
    }
}
