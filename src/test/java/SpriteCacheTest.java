/*
 * Checks SpriteCache by building small sheets with SheetBuilder, placing them in
 * ImageUtil.spriteSheets or textureSheets at fixed indexes, preparing cache entries and drawing
 * onto TestHost.screen images whose pixels are read back. Pixels that nothing drew read white.
 * Scales are fixed point with 4096 as full size, so 8192 doubles and 2048 halves, as the
 * assertions show. The cache, its palettes and its render state are static, so each test clears
 * the cache first and the @After puts it back into plain mode, reset and empty.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 11: the sprite cache over the sheets in ImageUtil.spriteSheets and textureSheets. */
@RunWith(Emulated.class)
public class SpriteCacheTest {
    @After
    public void plainMode() {
        SpriteCache.initialize(false, 0);
        SpriteCache.reset();
        SpriteCache.clearCache();
    }

    /** A 4x2 module in palette 0: red on the left half, blue on the right; palette 1 grey. */
    static IndexedSpriteData sheet() {
        return new SheetBuilder().picture(4, 2, new int[] {1, 1, 2, 2, 1, 1, 2, 2}, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0x00FF00FF, 0xFFFF0000, 0xFF0000FF},
                        {0x00FF00FF, 0xFF000080, 0xFF0000C0}})
                .frame(new int[][] {{0, -2, -1, 0}}).build();
    }

    @Test
    public void blendedRowsTakeAlphaOnlyFromTheAlphaPalette() {
        SpriteCache.clearCache();
        ImageUtil.spriteSheets[6] = new SheetBuilder().picture(2, 1, new int[] {1, 1}, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0x00FF00FF, 0xFF112233}, {0x00FF00FF, 0xFF000080}})
                .frame(new int[][] {{0, 0, 0, 0}}).build();
        SpriteCache.prepare(6, 0);
        // With blending on and -1 as the third argument, the alpha is palette 1's low byte, 0x80,
        // unscaled, and it goes over palette 0's colour 0x112233.
        SpriteCache.setRenderState(0, true, -1);
        int[] row = new int[2];
        SpriteCache.renderPixels(row, 6, 0, 0, 2, 0, 0, 1, 0, false);
        assertArrayEquals(new int[] {0x80112233, 0x80112233}, row);
    }

    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final int WHITE = 0xFFFFFFFF;

    @Test
    public void spriteCache() {
        SpriteCache.clearCache();
        ImageUtil.spriteSheets[5] = sheet();
        SpriteCache.prepare(5, 0);
        Image image = TestHost.screen(120, 120);
        // Drawn at (50, 60), the frame covers x 48 to 51 and y 59 to 60: red at 48 and 49, blue at
        // 50 and 51, and column 52 left white.
        SpriteCache.renderToBuffer(5, 0, 4096, 50, 60, 120, 120, 0, false, false);
        assertEquals(RED, TestHost.pixel(image, 48, 59));
        assertEquals(BLUE, TestHost.pixel(image, 51, 60));
        assertEquals(WHITE, TestHost.pixel(image, 52, 60));
        // At 8192 the offset doubles to (-4, -2) and the frame becomes 8 by 4 from (16, 18): red
        // on x 16 to 19, blue on 20 to 23, column 24 white.
        SpriteCache.drawFrame(5, 0, 8192, 20, 20, 0);
        assertEquals("twice the size", RED, TestHost.pixel(image, 16, 18));
        assertEquals(RED, TestHost.pixel(image, 19, 20));
        assertEquals(BLUE, TestHost.pixel(image, 23, 19));
        assertEquals(WHITE, TestHost.pixel(image, 24, 18));
        // Flag 1 mirrors across, so blue is now left of red.
        SpriteCache.drawFrame(5, 0, 4096, 80, 20, 1);
        assertEquals("mirrored", BLUE, TestHost.pixel(image, 78, 19));
        assertEquals(RED, TestHost.pixel(image, 81, 19));
        // At x 1 the frame starts at column -1, which is clipped, so column 0 shows the second red
        // column and column 1 the first blue one.
        SpriteCache.renderToBuffer(5, 0, 4096, 1, 50, 120, 120, 0, false, false);
        assertEquals("clipped at the left", RED, TestHost.pixel(image, 0, 49));
        assertEquals(BLUE, TestHost.pixel(image, 1, 49));
        // At x 119 the frame spans 117 to 120; column 120 is off the 120-wide buffer, and column
        // 119 shows the first blue column.
        SpriteCache.renderToBuffer(5, 0, 4096, 119, 90, 120, 120, 0, false, false);
        assertEquals("clipped at the right", BLUE, TestHost.pixel(image, 119, 89));
        // Value 0 is the width, 4 at full size; value 2 at double size is -4, the -2 offset
        // doubled.
        assertEquals(4, SpriteCache.getFrameValue(5, 0, 0, 4096, false));
        assertEquals(-4, SpriteCache.getFrameValue(5, 0, 2, 8192, false));

        ImageUtil.textureSheets[2] = sheet();
        SpriteCache.prepareTexture(2, 0, null, true, 1);
        // drawSprite stretches the texture to the given 8 by 4 and ignores the frame offset: red
        // on x 10 to 13, blue on 14 to 17, column 18 white.
        SpriteCache.drawSprite(2, 0, 8, 4, 10, 80, 0);
        assertEquals("stretched to 8 x 4", RED, TestHost.pixel(image, 10, 80));
        assertEquals(BLUE, TestHost.pixel(image, 14, 80));
        assertEquals(BLUE, TestHost.pixel(image, 17, 81));
        assertEquals(WHITE, TestHost.pixel(image, 18, 80));
        // The texture spans the edges from x 30 to 38 and y 100 to 104; column 38 stays white, so
        // the right edge is exclusive.
        SpriteCache.drawScaledSprite(2, 0, 30, 38, 100, 100, 104, 104, 0, false);
        assertEquals("a strip between two edges", RED, TestHost.pixel(image, 30, 100));
        assertEquals(BLUE, TestHost.pixel(image, 34, 103));
        assertEquals(WHITE, TestHost.pixel(image, 38, 100));

        // Freeing removes the cache entry, after which drawFrame draws nothing for it.
        SpriteCache.freeFrame(5, 0, false);
        assertNull(SpriteCache.findSprite(5, 0, false, false));
        Image after = TestHost.screen(120, 120);
        SpriteCache.drawFrame(5, 0, 4096, 50, 60, 0);
        assertEquals("a freed frame draws nothing", WHITE, TestHost.pixel(after, 48, 59));
        SpriteCache.freePalettes(5);
        assertNull(SpriteCache.basePalettes[5]);
    }

    @Test
    public void sequencesStepByTime() {
        SpriteCache.clearCache();
        // Two 1 by 1 modules, red and blue, each in its own frame; an animation step reads as
        // frame, time, x offset, y offset, so step 0 shows red for 2 units and step 1 shows blue
        // for 3 units, shifted 10 to the right.
        ImageUtil.spriteSheets[7] = new SheetBuilder().picture(1, 1, new int[] {1}, null).picture(1, 1, new int[] {2}, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0x00FF00FF, RED, BLUE}})
                .frame(new int[][] {{0, 0, 0, 0}}).frame(new int[][] {{1, 0, 0, 0}})
                .animation(new int[][] {{0, 2, 0, 0, 0}, {1, 3, 10, 0, 0}}).build();
        SpriteCache.prepareAnimation(7, 0, null, false);
        Image image = TestHost.screen(120, 120);
        // The 5 units of steps fit these results as a share of the total: 30 of 100 is 1.5 units,
        // inside step 0, and 50 is 2.5, inside step 1; the return value is true only on the final
        // step in the direction of play.
        assertFalse(SpriteCache.drawSequenceFrame(7, 0, 4096, 50, 50, 0, 30, 100, false));
        assertEquals(RED, TestHost.pixel(image, 50, 50));
        assertTrue("the last frame", SpriteCache.drawSequenceFrame(7, 0, 4096, 50, 70, 0, 50, 100, false));
        assertEquals("at its offset", BLUE, TestHost.pixel(image, 60, 70));
        assertEquals(WHITE, TestHost.pixel(image, 50, 70));
        // Reversed, time counts from the end: 30 of 100 leaves 1.5 units inside step 1, and 90
        // reaches step 0.
        assertFalse("reversed, it starts at the last frame", SpriteCache.drawSequenceFrame(7, 0, 4096, 50, 90, 0, 30, 100, true));
        assertEquals(BLUE, TestHost.pixel(image, 60, 90));
        assertTrue("and ends at the first", SpriteCache.drawSequenceFrame(7, 0, 4096, 50, 110, 0, 90, 100, true));
        assertEquals(RED, TestHost.pixel(image, 50, 110));
        assertTrue("reversed, at its full duration, the first frame", SpriteCache.drawSequenceFrame(7, 0, 4096, 80, 50, 0, 100, 100, true));
        assertEquals(RED, TestHost.pixel(image, 80, 50));
        assertTrue("forward, at its full duration, the last frame", SpriteCache.drawSequenceFrame(7, 0, 4096, 80, 70, 0, 100, 100, false));
        assertEquals(BLUE, TestHost.pixel(image, 90, 70));
    }

    private static final int GREEN = 0xFF00FF00;
    private static final int BLACK = 0xFF000000;

    /** A 4-wide module of the given rows, red, green, blue and black from the top. */
    private static IndexedSpriteData striped(int rows) {
        int[] indices = new int[4 * rows];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i / 4 + 1;
        }
        return new SheetBuilder().picture(4, rows, indices, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0x00FF00FF, RED, GREEN, BLUE, BLACK}})
                .frame(new int[][] {{0, 0, 0, 0}}).build();
    }

    /**
     * Collects a vertical strip of height pixels from (x, y) downward.
     */
    private static int[] column(Image image, int x, int y, int height) {
        int[] pixels = new int[height];
        for (int i = 0; i < height; i++) {
            pixels[i] = TestHost.pixel(image, x, y + i);
        }
        return pixels;
    }

    @Test
    public void flippedAndEnlargedDrawsShowEverySourceRow() {
        SpriteCache.clearCache();
        ImageUtil.spriteSheets[8] = striped(3);
        SpriteCache.prepare(8, 0);
        ImageUtil.textureSheets[4] = striped(4);
        SpriteCache.prepareTexture(4, 0, null, true, 1);
        // Fills the shared scratch buffer with yellow, a colour the sheets lack, so a row taken
        // from stale scratch data would break the column checks.
        java.util.Arrays.fill(ImageUtil.tempRgb, 0xFFFFFF00);
        Image image = TestHost.screen(120, 120);
        // Flag 2 flips vertically and the frame then ends at the anchor row: for y 20 the three
        // rows land on 17 to 19, blue first.
        SpriteCache.drawFrame(8, 0, 4096, 10, 20, 2);
        assertArrayEquals(new int[] {WHITE, BLUE, GREEN, RED, WHITE}, column(image, 10, 16, 5));
        // Doubled and flipped, every source row shows twice on rows 14 to 19; unflipped, the
        // doubled rows run down from 20.
        SpriteCache.drawFrame(8, 0, 8192, 30, 20, 2);
        assertArrayEquals(new int[] {WHITE, BLUE, BLUE, GREEN, GREEN, RED, RED, WHITE}, column(image, 30, 13, 8));
        SpriteCache.drawFrame(8, 0, 8192, 50, 20, 0);
        assertArrayEquals(new int[] {WHITE, RED, RED, GREEN, GREEN, BLUE, BLUE, WHITE}, column(image, 50, 19, 8));
        // The 4-row texture flipped at y 20 fills rows 16 to 19, black at the top.
        SpriteCache.drawSprite(4, 0, 4, 4, 70, 20, 2);
        assertArrayEquals(new int[] {WHITE, BLACK, BLUE, GREEN, RED, WHITE}, column(image, 70, 15, 6));
    }

    @Test
    public void renderedRowsLandInTheirOwnRows() {
        SpriteCache.clearCache();
        ImageUtil.spriteSheets[8] = striped(3);
        SpriteCache.prepare(8, 0);
        SpriteCache.setRenderState(0, false, -1);
        int[] rows = new int[12];
        // Asking for rows 1 up to 3 fills buffer rows 1 and 2 at a stride of 4 ints and leaves row
        // 0 at zero.
        SpriteCache.renderPixels(rows, 8, 0, 0, 4, 0, 1, 3, 0, false);
        assertArrayEquals(new int[] {0, 0, 0, 0, GREEN, GREEN, GREEN, GREEN, BLUE, BLUE, BLUE, BLUE}, rows);
        // A frame narrower than the stride: columns past its width repeat the row's first pixels.
        int[] wide = new int[6 * 3];
        // renderPixels returns the array it was given.
        assertSame("a frame narrower than the stride", wide, SpriteCache.renderPixels(wide, 8, 0, 0, 6, 0, 0, 3, 0, false));
        assertArrayEquals(new int[] {RED, RED, RED, RED, RED, RED, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN,
                BLUE, BLUE, BLUE, BLUE, BLUE, BLUE}, wide);
    }

    @Test
    public void eitherShortTableFlagComposesTheFrame() {
        // Both flag values are expected to draw the same two-module frame, red then blue.
        int[] flags = {2048, 1048576};
        for (int i = 0; i < flags.length; i++) {
            SpriteCache.clearCache();
            ImageUtil.spriteSheets[9] = new SheetBuilder().flags(flags[i]).picture(2, 1, new int[] {1, 2}, null)
                    .palettes(SheetBuilder.ARGB8888, new int[][] {{0x00FF00FF, RED, BLUE}})
                    .frame(new int[][] {{0, 0, 0, 0}}).build();
            SpriteCache.prepare(9, 0);
            Image image = TestHost.screen(20, 20);
            SpriteCache.drawFrame(9, 0, 4096, 5, 5, 0);
            assertEquals("flag " + flags[i], RED, TestHost.pixel(image, 5, 5));
            assertEquals(BLUE, TestHost.pixel(image, 6, 5));
        }
        SpriteCache.clearCache();
        SheetBuilder builder = new SheetBuilder().flags(1048576).picture(1, 1, new int[] {1}, null);
        // The first picture is module 0 and 255 shapes take modules 1 to 255, so the last picture
        // is module 256, which the frame names; under flag 1048576 a module number above 255 still
        // resolves.
        for (int module = 1; module < 256; module++) {
            builder.shape(255, 0, 1, 1, null);
        }
        ImageUtil.spriteSheets[9] = builder.picture(1, 1, new int[] {2}, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0x00FF00FF, RED, BLUE}}).frame(new int[][] {{256, 0, 0, 0}}).build();
        SpriteCache.prepare(9, 0);
        Image image = TestHost.screen(20, 20);
        SpriteCache.drawFrame(9, 0, 4096, 5, 5, 0);
        assertEquals("module 256", BLUE, TestHost.pixel(image, 5, 5));
    }

    @Test
    public void palettesBlend() {
        SpriteCache.clearCache();
        ImageUtil.spriteSheets[5] = new SheetBuilder().picture(2, 1, new int[] {1, 3}, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0x00FF00FF, RED, BLUE, 0xFFFE00FF},
                        {0x00FF00FF, 0xFF000080, 0xFF0000C0, 0xFFFF00FF}})
                .frame(new int[][] {{0, 0, 0, 0}}).build();
        SpriteCache.prepare(5, 0);
        SpriteCache entry = SpriteCache.findSprite(5, 0, false, false);
        // Weight 128 of 256 blends halfway from palette 0 toward palette 1: red 0xFF becomes 0x7F,
        // and blue 0x80 times 128 / 256 is 0x40, giving 0xFF7F0040; the call returns true because
        // the palette holds the marker.
        assertTrue("the palette holds the marker", entry.blendPalette(128, 0, 1, 0, false, false));
        assertEquals(0xFF7F0040, SpriteCache.recoloredPalettes[5][0][1]);
        assertEquals("the marker stays", 0x00FF00FF, SpriteCache.recoloredPalettes[5][0][0]);
        // At full weight entry 3 takes palette 1's 0xFFFF00FF, the marker's colour FF00FF, so it
        // is stored as 0xFFFF00FE to keep it visible.
        entry.blendPalette(256, 0, 1, 0, false, false);
        assertEquals("a blend that lands on the marker is moved off it", 0xFFFF00FE, SpriteCache.recoloredPalettes[5][0][3]);
        assertEquals(0xFF000080, SpriteCache.recoloredPalettes[5][0][1]);
        Image image = TestHost.screen(120, 120);
        SpriteCache.renderToBuffer(5, 0, 4096, 10, 10, 120, 120, 0, false, false);
        assertEquals("drawn in the blended palette", 0xFF000080, TestHost.pixel(image, 10, 10));
        SpriteCache.setRenderState(0, true, 128);
        int[] row = new int[2];
        SpriteCache.renderPixels(row, 5, 0, 0, 2, 0, 0, 1, 0, false);
        assertEquals("alpha from palette 1, scaled by 128 / 256", 0x40, row[0] >>> 24);
        SpriteCache.setRenderState(0, true, 300);
        SpriteCache.renderPixels(row, 5, 0, 0, 2, 0, 0, 1, 0, false);
        // 300 is clamped to 255, and 0x80 times 255 / 256 is 127.5, kept as 0x7F.
        assertEquals("the scale is clamped to 255", 0x7F, row[0] >>> 24);
    }

    @Test
    public void recolouredModulesShade() {
        SpriteCache.clearCache();
        // Module 1 is an outline (kind 1) over module 0: its pixels move to palette slots of their own.
        ImageUtil.textureSheets[3] = new SheetBuilder().picture(2, 1, new int[] {1, 2}, null).shape(255, 0, 2, 1, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0xFF000000, 0xFFC08040, 0xFF402010, 0x00FF00FF},
                        {0xFF000000, 0xFF00FF00, 0xFF0000FF, 0x00FF00FF}})
                .frame(new int[][] {{0, 0, 0, 0}, {1, 0, 0, 0}}).build();
        SpriteCache.prepareTexture(3, 0, null, true, 1);
        SpriteCache entry = null;
        // Texture entries are found by scanning cacheEntries for spriteId 3; the last match wins.
        for (int i = 0; i < SpriteCache.cacheEntries.length; i++) {
            if (SpriteCache.cacheEntries[i] != null && SpriteCache.cacheEntries[i].spriteId == 3) {
                entry = SpriteCache.cacheEntries[i];
            }
        }
        // Palette 2 of the entry is palette 0 shaded by -50%: blended fully into the drawn palette.
        entry.blendPalette(0, 2, 2, 0, false, false);
        Image image = TestHost.screen(120, 120);
        SpriteCache.drawSprite(3, 0, 2, 1, 10, 10, 0);
        // Palette 0's 0xC08040 shaded by half gives 0x604020, and 0x402010 gives 0x201008.
        assertEquals(0xFF604020, TestHost.pixel(image, 10, 10));
        assertEquals(0xFF201008, TestHost.pixel(image, 11, 10));
    }

    @Test
    public void theCacheKeepsItsKeysSorted() {
        SpriteCache.clearCache();
        // Ids arrive out of order and 3 comes twice, so the entries must be kept sorted with no
        // duplicate for every later lookup to work.
        int[] ids = {9, 3, 12, 7, 1, 3};
        for (int i = 0; i < ids.length; i++) {
            ImageUtil.spriteSheets[ids[i]] = sheet();
            SpriteCache.prepare(ids[i], 0);
        }
        for (int i = 0; i < ids.length; i++) {
            assertNotNull("sprite " + ids[i], SpriteCache.findSprite(ids[i], 0, false, false));
        }
        // freeSpriteFrame and freeFrame each remove one entry; the other ids must stay findable.
        SpriteCache.freeSpriteFrame(7, 0);
        assertNull(SpriteCache.findSprite(7, 0, false, false));
        SpriteCache.freeFrame(3, 0, false);
        assertNull("a key put twice is there once", SpriteCache.findSprite(3, 0, false, false));
        int[] left = {1, 9, 12};
        for (int i = 0; i < left.length; i++) {
            assertNotNull(SpriteCache.findSprite(left[i], 0, false, false));
        }
        assertNull(SpriteCache.findSprite(8, 0, false, false));
        SpriteCache.clearCache();
        SheetBuilder builder = new SheetBuilder().picture(2, 1, new int[] {1, 1}, null);
        // 250 frames of one sheet are prepared in turn; afterwards frame 0 answers 0, as for a
        // missing entry, while frame 249 still gives its width 2.
        for (int frame = 0; frame < 250; frame++) {
            builder.frame(new int[][] {{0, 0, 0, 0}});
        }
        ImageUtil.spriteSheets[10] = builder.build();
        for (int frame = 0; frame < 250; frame++) {
            SpriteCache.prepare(10, frame);
        }
        SpriteCache.freeFrame(10, 0, false);
        assertEquals("a full cache gives up an entry", 0, SpriteCache.getFrameValue(10, 0, 0, 4096, false));
        assertEquals(2, SpriteCache.getFrameValue(10, 249, 0, 4096, false));
    }

    @Test
    public void zoomLevelsInPrecalculatedMode() {
        SpriteCache.clearCache();
        // Precalculated mode: prepare alone creates no entry, and prepareZoomLevels builds two
        // levels for frame 0.
        SpriteCache.initialize(true, 0);
        ImageUtil.spriteSheets[5] = sheet();
        SpriteCache.prepare(5, 0);
        assertNull("prepare makes no levels", SpriteCache.findSprite(5, 0, false, false));
        SpriteCache.prepareZoomLevels(5, 0, 2);
        Image image = TestHost.screen(120, 120);
        // At the half-size level the frame is 2 by 1 and starts at x 49: red at 49, blue at 50,
        // white at 51.
        SpriteCache.drawFrame(5, 0, 2048, 50, 60, 0);
        assertEquals("the half-size level", RED, TestHost.pixel(image, 49, 60));
        assertEquals(BLUE, TestHost.pixel(image, 50, 60));
        assertEquals(WHITE, TestHost.pixel(image, 51, 60));
        SpriteCache.drawFrame(5, 0, 4096, 50, 90, 0);
        // Full size: the frame's top left is at its offset (-2, -1) from (50, 90).
        assertEquals(RED, TestHost.pixel(image, 48, 89));
        assertEquals(BLUE, TestHost.pixel(image, 51, 90));
        assertEquals(WHITE, TestHost.pixel(image, 52, 90));
        assertEquals(2, SpriteCache.getFrameValue(5, 0, 0, 2048, false));
        // A scale of 9000, above full size, gives height 2, the full-size level's height, since
        // there is no larger level.
        assertEquals(4, SpriteCache.getFrameHeight(5, 0, 0, 9000) * 2);
        // Scale 0 takes the half-size level, whose width is 2.
        SpriteCache.drawFrame(5, 0, 0, 50, 30, 0);
        assertEquals("scale 0 takes the smallest level", BLUE, TestHost.pixel(image, 50, 30));
        assertEquals(2, SpriteCache.getFrameValue(5, 0, 0, 0, false));
    }
}
