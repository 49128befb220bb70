import java.io.ByteArrayOutputStream;

/**
 * Writes sprite sheets in the format SpriteSheet.parseBytes reads: modules (pictures and shapes),
 * frames made of module parts, animation frames and animations, palettes and the modules' pixel
 * data in one of the pixel encodings.
 */
class SheetBuilder {
    /**
     * Palette formats, written as the palette header's format field.
     */
    static final int ARGB8888 = 0x8888;
    static final int ARGB4444 = 0x4444;
    static final int ARGB1555 = 0x5515;
    /** Pixel encodings, as SpriteSheet.colorMode holds them. */
    static final int RLE_MASK = 0x64F0, RLE_RUNS = 0x27F1, RLE_LITERALS = 0x56F2, NIBBLES = 0x1600,
            PAIRS = 0x0400, BITS = 0x0200, BYTES = 0x5602,
            RLE_MASK_ALPHA = 0xA640, RLE_RUNS_ALPHA = 0xA127, RLE_LITERALS_ALPHA = 0xA256;

    private final ByteArrayOutputStream modules = new ByteArrayOutputStream();
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();
    private final ByteArrayOutputStream sequences = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    private int moduleCount, partCount, frameCount, commandCount, sequenceCount;
    /**
     * At most 300 modules per sheet.
     */
    private int[] moduleSizes = new int[300];
    private int[][] moduleIndices = new int[300][];
    private int[][] moduleAlphas = new int[300][];
    private int paletteFormat = ARGB8888;
    /**
     * Default palette: one opaque black.
     */
    private int[][] palettes = {{0xFF000000}};
    int colorMode = BYTES;
    /** SpriteSheet.formatFlags: 2048 writes part counts as shorts, 1048576 part indices. */
    private int formatFlags;

    /** A picture module of w x h palette indices (row by row), optionally with alphas. */
    SheetBuilder picture(int w, int h, int[] indices, int[] alphas) {
        // Kind byte 0 marks a picture; width and height are single bytes, so at most 255.
        modules.write(0);
        modules.write(w);
        modules.write(h);
        // Pixel data is only encoded in bytes(), so palettes() and encoding() may still follow.
        moduleIndices[moduleCount] = indices;
        moduleAlphas[moduleCount] = alphas;
        moduleCount++;
        return this;
    }

    /** A shape module: kind byte 255 (rectangle), 254 (filled), 252/251 (arc), 250/249 (triangle). */
    SheetBuilder shape(int kind, int color, int w, int h, int[] coords) {
        modules.write(kind);
        TestHost.writeInt(modules, color);
        // Triangles carry no size; their coordinates follow the colour directly.
        if (kind != 250 && kind != 249) {
            modules.write(w);
            modules.write(h);
        }
        for (int i = 0; coords != null && i < coords.length; i++) {
            TestHost.writeShort(modules, coords[i]);
        }
        // Shapes leave moduleIndices null and get zero-length pixel data.
        moduleCount++;
        return this;
    }

    /** Format flags, set before the frames. */
    SheetBuilder flags(int flags) {
        formatFlags = flags;
        return this;
    }

    /** A frame of parts, each {module (or frame, with flag 16), x, y, flags}. */
    SheetBuilder frame(int[][] frameParts) {
        // Frames are written at once, so flags must be set first: counts over 255 need 2048,
        // module indices over 255 need 1048576.
        if ((formatFlags & 2048) != 0) {
            TestHost.writeShort(frames, frameParts.length);
        } else {
            frames.write(frameParts.length);
        }
        // Index of the frame's first part in the shared part list.
        TestHost.writeShort(frames, partCount);
        for (int i = 0; i < frameParts.length; i++) {
            if ((formatFlags & 1048576) != 0) {
                TestHost.writeShort(parts, frameParts[i][0]);
            } else {
                parts.write(frameParts[i][0]);
            }
            TestHost.writeShort(parts, frameParts[i][1]);
            TestHost.writeShort(parts, frameParts[i][2]);
            parts.write(frameParts[i][3]);
            partCount++;
        }
        frameCount++;
        return this;
    }

    /** An animation of animation frames, each {frame, duration, x, y, flags}. */
    SheetBuilder animation(int[][] steps) {
        sequences.write(steps.length);
        // Index of the animation's first step in the shared step list.
        TestHost.writeShort(sequences, commandCount);
        for (int i = 0; i < steps.length; i++) {
            commands.write(steps[i][0]);
            commands.write(steps[i][1]);
            TestHost.writeShort(commands, steps[i][2]);
            TestHost.writeShort(commands, steps[i][3]);
            commands.write(steps[i][4]);
            commandCount++;
        }
        sequenceCount++;
        return this;
    }

    /** Palettes given as ARGB colours, written in the given palette format. */
    SheetBuilder palettes(int format, int[][] colors) {
        paletteFormat = format;
        palettes = colors;
        return this;
    }

    SheetBuilder encoding(int mode) {
        colorMode = mode;
        return this;
    }

    byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        TestHost.writeInt(out, formatFlags);
        TestHost.writeShort(out, moduleCount);
        write(out, modules);
        TestHost.writeShort(out, partCount);
        write(out, parts);
        TestHost.writeShort(out, frameCount);
        write(out, frames);
        TestHost.writeShort(out, commandCount);
        write(out, commands);
        TestHost.writeShort(out, sequenceCount);
        write(out, sequences);
        TestHost.writeShort(out, paletteFormat);
        // The colours-per-palette byte comes from palette 0 alone, so every palette must be that
        // long; 256 is written as 0.
        out.write(palettes.length);
        out.write(palettes[0].length & 255);
        for (int p = 0; p < palettes.length; p++) {
            for (int i = 0; i < palettes[p].length; i++) {
                int c = palettes[p][i];
                if (paletteFormat == ARGB8888) {
                    TestHost.writeInt(out, c);
                } else if (paletteFormat == ARGB4444) {
                    // Top nibble of each channel: 0xFF0000FF becomes 0xF00F.
                    TestHost.writeShort(out, (c >>> 28) << 12 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | c >> 4 & 15);
                } else {
                    // Alpha's top bit and the top 5 bits of each colour: 0xFFFF0000 becomes
                    // 0xFC00.
                    TestHost.writeShort(out, (c >>> 31) << 15 | (c >> 19 & 31) << 10 | (c >> 11 & 31) << 5 | c >> 3 & 31);
                }
            }
        }
        TestHost.writeShort(out, colorMode);
        for (int m = 0; m < moduleCount; m++) {
            byte[] data = moduleIndices[m] == null ? new byte[0]
                    : encode(colorMode, moduleIndices[m], moduleAlphas[m], palettes[0].length);
            TestHost.writeShort(out, data.length);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    IndexedSpriteData build() {
        IndexedSpriteData sheet = new IndexedSpriteData();
        byte[] data = bytes();
        sheet.parseBytes(data, data.length);
        return sheet;
    }

    /** Encodes palette indices (and, for the alpha encodings, alphas) in a pixel encoding. */
    static byte[] encode(int mode, int[] indices, int[] alphas, int paletteSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = indices.length;
        if (mode == BYTES) {
            for (int i = 0; i < n; i++) {
                out.write(indices[i]);
            }
        } else if (mode == NIBBLES || mode == PAIRS || mode == BITS) {
            int bits = mode == NIBBLES ? 4 : mode == PAIRS ? 2 : 1;
            for (int i = 0; i < n; i += 8 / bits) {
                int packed = 0;
                for (int k = 0; k < 8 / bits; k++) {
                    // The first pixel goes in the high bits; the last byte is padded with index 0,
                    // so NIBBLES {1, 2, 3} gives 0x12, 0x30.
                    packed = packed << bits | (i + k < n ? indices[i + k] : 0);
                }
                out.write(packed);
            }
        } else if (mode == RLE_MASK || mode == RLE_MASK_ALPHA) {
            int shift = 0;
            // shift is the bits an index needs: 2 colours give 1, 16 give 4.
            while (1 << shift < paletteSize) {
                shift++;
            }
            for (int i = 0; i < n;) {
                int run = 1;
                // The run count fills the bits above the index: with shift 1, runs go up to 128,
                // and (128 - 1) << 1 | 1 is 255.
                while (i + run < n && indices[i + run] == indices[i] && run < 256 >> shift) {
                    run++;
                }
                out.write((run - 1) << shift | indices[i]);
                i += run;
            }
        } else if (mode == RLE_RUNS || mode == RLE_RUNS_ALPHA) {
            for (int i = 0; i < n;) {
                int run = 1;
                while (i + run < n && indices[i + run] == indices[i] && run < 127) {
                    run++;
                }
                if (run > 1) {
                    // Runs of 2 to 127 are written as 128 + run, then the index; a lone index is
                    // written bare.
                    out.write(128 + run);
                    out.write(indices[i]);
                } else {
                    out.write(indices[i]);
                }
                i += run;
            }
        } else {
            // RLE_LITERALS: runs of equal indices, the rest as literal blocks.
            for (int i = 0; i < n;) {
                int run = 1;
                while (i + run < n && indices[i + run] == indices[i] && run < 127) {
                    run++;
                }
                if (run > 1) {
                    // Runs are written as the count, 2 to 127, then the index.
                    out.write(run);
                    out.write(indices[i]);
                    i += run;
                } else {
                    int literal = 1;
                    // A literal block stops before two equal indices, where the next run begins,
                    // or at the end.
                    while (i + literal < n && (i + literal + 1 >= n || indices[i + literal] != indices[i + literal + 1])) {
                        literal++;
                    }
                    out.write(128 + literal);
                    for (int k = 0; k < literal; k++) {
                        out.write(indices[i + k]);
                    }
                    i += literal;
                }
            }
        }
        // The alpha stream follows the index stream for the alpha encodings.
        if (mode == RLE_MASK_ALPHA || mode == RLE_RUNS_ALPHA || mode == RLE_LITERALS_ALPHA) {
            // The alpha channel: runs as 254, count, alpha; single alphas as themselves.
            for (int i = 0; i < n;) {
                int run = 1;
                while (i + run < n && alphas[i + run] == alphas[i] && run < 255) {
                    run++;
                }
                // A lone 254 also takes the run form, so {254} is written 254, 1, 254.
                if (run > 1 || alphas[i] == 254) {
                    out.write(254);
                    out.write(run);
                }
                out.write(alphas[i]);
                i += run;
            }
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, ByteArrayOutputStream part) {
        byte[] bytes = part.toByteArray();
        out.write(bytes, 0, bytes.length);
    }

    /** Characters of the test font, in glyph frame order from frame 3 on. */
    static final String LETTERS = "abcdefgh";

    /**
     * A bitmap font: frame 0 holds the metrics (ascent 0, text height 8, line spacing 2), frame 1
     * the glyph for unknown characters, frame 2 the space (advance 5), frames 3 to 10 the letters
     * a to h and frame 11 the underline bar. A glyph frame's first part gives its advance (10);
     * its second part draws module 1, an 8x8 block of colour 1, one pixel right of the pen, or
     * module 2, a 10x1 bar on the text's last row. Palette 1 draws in another colour.
     */
    static IndexedSpriteData font() {
        int[] block = new int[64];
        java.util.Arrays.fill(block, 1);
        int[] bar = new int[10];
        java.util.Arrays.fill(bar, 1);
        // Module 0 is an empty picture; index 0 is transparent and index 1 is blue in palette 0,
        // red in palette 1.
        SheetBuilder font = new SheetBuilder().picture(0, 0, null, null).picture(8, 8, block, null)
                .picture(10, 1, bar, null)
                .palettes(ARGB8888, new int[][] {{0x00FF00FF, 0xFF0000FF}, {0x00FF00FF, 0xFFFF0000}});
        // Frame 0: the parts' y values carry ascent 0, height 8 and 8 + spacing 2.
        font.frame(new int[][] {{0, 0, 0, 0}, {0, 0, 8, 0}, {0, 0, 10, 0}});
        font.frame(new int[][] {{0, 10, 0, 0}, {1, 1, 0, 0}});
        font.frame(new int[][] {{0, 5, 0, 0}});
        for (int i = 0; i < LETTERS.length(); i++) {
            font.frame(new int[][] {{0, 10, 0, 0}, {1, 1, 0, 0}});
        }
        // The underline bar sits at y 7, the last row of 8-high text.
        font.frame(new int[][] {{0, 10, 0, 0}, {2, 0, 7, 0}});
        IndexedSpriteData sheet = font.build();
        // Eight buckets by character code modulo 8; 'h' and '_' share buckets with ' ' and 'g'.
        sheet.buildGlyphMap(new int[] {8, ' ', 2, 'a', 3, 'b', 4, 'c', 5, 'd', 6, 'e', 7, 'f', 8, 'g', 9,
                0, 1, 'h', 10, 7, 1, '_', 11});
        return sheet;
    }
}
