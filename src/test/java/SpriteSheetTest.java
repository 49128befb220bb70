/*
 * Checks IndexedSpriteData sheets built with SheetBuilder and drawn directly, without the cache.
 * They are drawn through Graphics or into SpriteSheet's static target buffer, under all eight
 * flips and turns. The tests also decode each pixel encoding and palette format the builder
 * writes. Palettes are selected, tinted and made transparent, and whole frames or modules are
 * cached as images. Pixels are read back with TestHost.pixel, and any area that was not drawn
 * reads white. Because setGraphics changes GameCanvas's drawing target, the @After restores the
 * drawing state the program started with.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 8: sprite sheets: modules, frames, animations and palettes, drawn and cached. */
@RunWith(Emulated.class)
public class SpriteSheetTest {
    private static int[] filled(int length, int value) {
        int[] values = new int[length];
        java.util.Arrays.fill(values, value);
        return values;
    }

    @Test
    public void prerenderedFramesRotateInPlace() {
        // Frame 0: a 16x32 module placed at (-8, -32), so its bounds are L=-8, T=-32, W=16, H=32.
        IndexedSpriteData sheet = new SheetBuilder().picture(16, 32, filled(16 * 32, 1), null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0xFF000000, 0xFF0000FF}})
                .frame(new int[][] {{0, -8, -32, 0}}).build();
        // The draw mask is turned on before cacheImages pre-renders frame 0; flag 4 then draws
        // that cached image turned, as transform bit 4 swaps width and height.
        sheet.enableDrawMask(true);
        sheet.cacheImages(0, 0, -1);
        Image image = Image.createImage(200, 200);
        sheet.drawFrame(image.getGraphics(), 0, 100, 100, 4, 0, 0);
        // Turned a quarter, as blitClipped and transformImage turn: 32 wide, 16 high, at (0, -8).
        assertEquals(0xFF0000FF, TestHost.pixel(image, 100, 92));
        // The turned frame fills x 100 to 131 and y 92 to 107, and the pixel one past each edge
        // stays white.
        assertEquals(0xFF0000FF, TestHost.pixel(image, 131, 107));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 99, 92));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 100, 91));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 132, 107));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 131, 108));
    }

    static final int[] COLORS = {0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};

    @After
    public void screenAgain() {
        TestHost.drawAsAtStart();
    }

    @Test
    public void spriteSheets() {
        // The frame's three parts are the 2 by 2 picture at (0, 0), a green 3 by 3 shape at (5, 0)
        // and a blue 4 by 4 shape at (0, 5); the blue one leaves its inside at (21, 26) undrawn.
        IndexedSpriteData sheet = new SheetBuilder().picture(2, 2, new int[] {1, 2, 3, 1}, null)
                .shape(254, 0xFF00FF00, 3, 3, null).shape(255, 0xFF0000FF, 4, 4, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {COLORS})
                .frame(new int[][] {{0, 0, 0, 0}, {1, 5, 0, 0}, {2, 0, 5, 0}})
                .frame(new int[][] {{0, 10, 10, 16}})
                .animation(new int[][] {{0, 1, 2, 3, 0}, {1, 2, 0, 0, 0}}).build();
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        GameCanvas.setGraphics(g);
        sheet.drawFrame(g, 0, 20, 20, 0, 0, 0);
        assertEquals(COLORS[1], TestHost.pixel(image, 20, 20));
        assertEquals(COLORS[2], TestHost.pixel(image, 21, 20));
        assertEquals(COLORS[3], TestHost.pixel(image, 20, 21));
        assertEquals(0xFF00FF00, TestHost.pixel(image, 27, 22));
        assertEquals(0xFF0000FF, TestHost.pixel(image, 23, 28));
        assertEquals("an outline", 0xFFFFFFFF, TestHost.pixel(image, 21, 26));
        sheet.drawFrame(g, 1, 60, 20, 0, 0, 0);
        assertEquals("a frame inside a frame", COLORS[1], TestHost.pixel(image, 70, 30));
        // Animation 0's first step shows frame 0 at offset (2, 3), so the red top left lands at
        // (52, 53).
        sheet.drawFrameTransformed(g, 0, 0, 50, 50, 0, 0, 0);
        assertEquals("an animation frame at its offset", COLORS[1], TestHost.pixel(image, 52, 53));
        assertEquals(2, sheet.getSequenceLength(0));
        assertEquals(1, sheet.getStepFrame(0, 1));
        assertEquals(2, sheet.getStepTime(0, 1));
        int[] bounds = new int[4];
        // Bounds are left, top, width and height: the green part ends at x 5 + 3 = 8 and the blue
        // part at y 5 + 4 = 9.
        sheet.computeBounds(bounds, 0, 0, 0, 0);
        assertArrayEquals(new int[] {0, 0, 8, 9}, bounds);
        assertEquals(10, sheet.getFrameLeft(1));
        assertEquals(8, sheet.getFrameWidth(1));
    }

    @Test
    public void everyPixelEncoding() {
        int[] modes = {SheetBuilder.BYTES, SheetBuilder.NIBBLES, SheetBuilder.PAIRS, SheetBuilder.BITS,
                SheetBuilder.RLE_MASK, SheetBuilder.RLE_RUNS, SheetBuilder.RLE_LITERALS,
                SheetBuilder.RLE_MASK_ALPHA, SheetBuilder.RLE_RUNS_ALPHA, SheetBuilder.RLE_LITERALS_ALPHA};
        // One alpha for each of the 11 pixels; only the encodings from index 7 on store them.
        int[] alphas = {255, 255, 128, 128, 128, 0, 254, 255, 255, 255, 255};
        for (int m = 0; m < modes.length; m++) {
            boolean bits = modes[m] == SheetBuilder.BITS;
            // BITS holds 1-bit indices, so its picture uses only 0 and 1 and its palette has two
            // colours.
            int[] indices = bits ? new int[] {0, 1, 1, 1, 0, 1, 0, 0, 0, 1, 1}
                    : new int[] {0, 1, 2, 3, 3, 3, 3, 2, 1, 0, 2};
            int[] palette = new int[bits ? 2 : 4];
            // The palette is COLORS from index 1: red, green, blue and yellow, or just red and
            // green for BITS.
            System.arraycopy(COLORS, 1, palette, 0, palette.length);
            IndexedSpriteData sheet = new SheetBuilder().picture(11, 1, indices, alphas)
                    .palettes(SheetBuilder.ARGB8888, new int[][] {palette}).encoding(modes[m])
                    .frame(new int[][] {{0, 0, 0, 0}}).build();
            boolean withAlpha = m >= 7;
            int[] pixels = sheet.renderFrameToArray(0, 0, null);
            for (int i = 0; i < indices.length; i++) {
                int expected = palette[indices[i]];
                if (withAlpha) {
                    // For the alpha encodings the stored alpha replaces the palette colour's own.
                    expected = alphas[i] << 24 | expected & 0xFFFFFF;
                }
                assertEquals("encoding " + Integer.toHexString(modes[m]) + " pixel " + i, expected, pixels[i]);
            }
        }
    }

    @Test
    public void paletteFormats() {
        int[] colors = {0xFF113355, 0x00FF00FF, 0x80AACCEE};
        // ARGB4444 keeps the top nibble and repeats it, so alpha 0x80 reads 0x88; ARGB1555 keeps
        // five bits, so 0xAA (10101010) becomes 0xA8, any alpha of 0x80 or more becomes 0xFF, and
        // the zero-alpha marker stays 0x00FF00FF.
        int[][] expected = {{0xFF113355, 0x00FF00FF, 0x80AACCEE}, {0xFF113355, 0x00FF00FF, 0x88AACCEE},
                {0xFF103050, 0x00FF00FF, 0xFFA8C8E8}};
        int[] formats = {SheetBuilder.ARGB8888, SheetBuilder.ARGB4444, SheetBuilder.ARGB1555};
        for (int f = 0; f < formats.length; f++) {
            IndexedSpriteData sheet = new SheetBuilder().picture(1, 1, new int[] {0}, null)
                    .palettes(formats[f], new int[][] {colors, colors}).frame(new int[][] {{0, 0, 0, 0}}).build();
            assertArrayEquals("format " + Integer.toHexString(formats[f]), expected[f], (int[]) sheet.getPaletteColors(1));
        }
    }

    @Test
    public void palettesAreSelectedTintedAndMadeTransparent() {
        IndexedSpriteData sheet = new SheetBuilder().picture(1, 1, new int[] {1}, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0x00FF00FF, 0xFF102030, 0xC0405060},
                        {0x00FF00FF, 0xFF800000, 0xFF400000}}).frame(new int[][] {{0, 0, 0, 0}}).build();
        // Only palettes 0 and 1 exist, so selecting 2 leaves palette 1 selected.
        sheet.selectPalette(1);
        sheet.selectPalette(2);
        assertEquals("no palette 2", 1, sheet.getPalette());
        Image image = Image.createImage(4, 4);
        sheet.drawFrame(image.getGraphics(), 0, 0, 0, 0, 0, 0);
        assertEquals(0xFF800000, TestHost.pixel(image, 0, 0));
        // Scaling alpha by 0x80 / 256 turns 0xFF into 0x7F and 0xC0 into 0x60, and the marker's
        // zero alpha stays zero.
        sheet.tintPalette(0, 0x80, true, true);
        assertArrayEquals("alphas scaled", new int[] {0x00FF00FF, 0x7F102030, 0x60405060}, (int[]) sheet.getPaletteColors(0));
        // With the last argument false the alpha is set to 0x40 rather than scaled, and the marker
        // is still skipped; with the third argument also false, the marker is set to 0x20 too.
        sheet.tintPalette(0, 0x40, true, false);
        assertArrayEquals("the marker keeps its alpha", new int[] {0x00FF00FF, 0x40102030, 0x40405060}, (int[]) sheet.getPaletteColors(0));
        sheet.tintPalette(0, 0x20, false, false);
        assertArrayEquals(new int[] {0x20FF00FF, 0x20102030, 0x20405060}, (int[]) sheet.getPaletteColors(0));
        // Each alpha comes from the red byte of palette 1's entry at the same index, 0x80 and
        // 0x40, while index 0 keeps its 0x20.
        sheet.makeTransparent(0, 0);
        assertArrayEquals("alpha from palette 1's red", new int[] {0x20FF00FF, 0x80102030, 0x40405060}, (int[]) sheet.getPaletteColors(0));
    }

    @Test
    public void theEightFlipsAndTurnsOfAFrame() {
        IndexedSpriteData sheet = new SheetBuilder().picture(3, 2, new int[] {1, 2, 3, 4, 5, 6}, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {COLORS}).frame(new int[][] {{0, 0, 0, 0}}).build();
        int[] picture = {COLORS[1], COLORS[2], COLORS[3], COLORS[4], COLORS[5], COLORS[6]};
        for (int t = 0; t < 8; t++) {
            // Bit 4 swaps width and height, and bits 1 and 2 place the frame left of and above the
            // anchor; for t 5 the frame is 2 wide and 3 high, from (8, 10).
            int w = (t & 4) != 0 ? 2 : 3;
            int h = (t & 4) != 0 ? 3 : 2;
            int left = (t & 1) != 0 ? 10 - w : 10;
            int top = (t & 2) != 0 ? 10 - h : 10;
            // DrawTest.transformed gives the reference pixels for each transform, in row order of
            // the transformed size.
            int[] expected = DrawTest.transformed(picture, 3, 2, t);
            Image image = Image.createImage(20, 20);
            sheet.drawFrame(image.getGraphics(), 0, 10, 10, t, 0, 0);
            int[] buffer = new int[20 * 20];
            // With targetBuffer set, a draw given null Graphics writes into the int buffer inside
            // the clip; it is cleared afterwards so later draws use Graphics again.
            SpriteSheet.targetBuffer = buffer;
            SpriteSheet.targetWidth = SpriteSheet.clipWidth = 20;
            SpriteSheet.targetHeight = SpriteSheet.clipHeight = 20;
            SpriteSheet.clipX = SpriteSheet.clipY = 0;
            sheet.drawFrame(null, 0, 10, 10, t, 0, 0);
            SpriteSheet.targetBuffer = null;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    assertEquals("flags " + t, expected[y * w + x], TestHost.pixel(image, left + x, top + y));
                    assertEquals("flags " + t + " into a buffer", expected[y * w + x], buffer[(top + y) * 20 + left + x]);
                }
            }
            // The columns just right and left of the frame stay white.
            assertEquals(0xFFFFFFFF, TestHost.pixel(image, left + w, top));
            assertEquals(0xFFFFFFFF, TestHost.pixel(image, left - 1, top));
        }
    }

    @Test
    public void cachedFramesDrawWhatWasCached() {
        for (int mask = 0; mask < 2; mask++) {
            IndexedSpriteData sheet = new SheetBuilder().picture(2, 1, new int[] {1, 2}, null)
                    .palettes(SheetBuilder.ARGB8888, new int[][] {COLORS}).frame(new int[][] {{0, 0, 0, 0}}).build();
            if (mask == 1) {
                sheet.enableDrawMask(true);
            }
            // Once the palette is rendered, a later change to its colours does not reach the draw,
            // with or without the mask.
            sheet.renderPalette(0, 0, -1, 0);
            int[] palette = (int[]) sheet.getPaletteColors(0);
            palette[1] = 0xFF123456;
            Image image = Image.createImage(4, 4);
            sheet.drawFrame(image.getGraphics(), 0, 0, 0, 0, 0, 0);
            assertEquals("the cached colour", COLORS[1], TestHost.pixel(image, 0, 0));
        }
        IndexedSpriteData sheet = new SheetBuilder().picture(2, 1, new int[] {1, 2}, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {COLORS}).frame(new int[][] {{0, 1, 1, 0}}).build();
        sheet.cacheModuleImages(0, 0, 0);
        assertNotNull(sheet.imageCache[0][0]);
        // After the module cache is made, the whole frame is cached too; clearing imageCache and
        // changing colour 2 still leaves COLORS[2] at (2, 1), where the frame's (1, 1) offset puts
        // its second pixel.
        sheet.cacheImages(0, 0, -1);
        ((int[]) sheet.getPaletteColors(0))[2] = 0xFF123456;
        sheet.imageCache = null;
        Image image = Image.createImage(4, 4);
        sheet.drawFrame(image.getGraphics(), 0, 0, 0, 0, 0, 0);
        assertEquals("the whole frame's image", COLORS[2], TestHost.pixel(image, 2, 1));
    }

    @Test
    public void scaledFrames() {
        int[] block = new int[16];
        java.util.Arrays.fill(block, 1);
        IndexedSpriteData sheet = new SheetBuilder().picture(4, 4, block, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {COLORS}).frame(new int[][] {{0, 4, 4, 0}}).build();
        Image image = Image.createImage(20, 20);
        // The effect state is the one the program's start set up.
        sheet.drawFrameScaled(image.getGraphics(), 0, 0, 0, 0, 50);
        assertEquals(COLORS[1], TestHost.pixel(image, 2, 2));
        assertEquals(COLORS[1], TestHost.pixel(image, 4, 4));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 5, 4));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 1, 2));
        assertFalse(GameCanvas.isEffectEnabled(11));
    }
}
