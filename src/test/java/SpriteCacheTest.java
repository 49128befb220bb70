import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 11: the sprite cache over the sheets in ImageUtil.spriteSheets and textureSheets. */
@RunWith(Emulated.class)
public class SpriteCacheTest {
    private static void precalculated(boolean on) throws Exception {
        Field field = SpriteCache.class.getDeclaredField("precalculated");
        field.setAccessible(true);
        field.setBoolean(null, on);
    }

    @After
    public void plainMode() throws Exception {
        precalculated(false);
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
    public void precalculatedFramesDrawAtTheirPlace() throws Exception {
        SpriteCache.clearCache();
        precalculated(true);
        ImageUtil.spriteSheets[5] = sheet();
        SpriteCache.prepareZoomLevels(5, 0, 2);
        Image image = Image.createImage(100, 100);
        GameCanvas.setGraphics(image.getGraphics());
        SpriteCache.drawFrame(5, 0, 4096, 50, 60, 0);
        // Full size: the frame's top left is at its offset (-2, -1) from (50, 60).
        assertEquals(0xFFFF0000, TestHost.pixel(image, 48, 59));
        assertEquals(0xFF0000FF, TestHost.pixel(image, 51, 60));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 52, 60));
    }

    @Test
    public void blendedRowsTakeAlphaOnlyFromTheAlphaPalette() {
        SpriteCache.clearCache();
        ImageUtil.spriteSheets[6] = new SheetBuilder().picture(2, 1, new int[] {1, 1}, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0x00FF00FF, 0xFF112233}, {0x00FF00FF, 0xFF000080}})
                .frame(new int[][] {{0, 0, 0, 0}}).build();
        SpriteCache.prepare(6, 0);
        SpriteCache.setRenderState(0, true, -1);
        int[] row = new int[2];
        SpriteCache.renderPixels(row, 6, 0, 0, 2, 0, 0, 1, 0, false);
        assertArrayEquals(new int[] {0x80112233, 0x80112233}, row);
    }
}
