import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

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
        sheet.enableDrawMask(true);
        sheet.cacheImages(0, 0, -1);
        Image image = Image.createImage(200, 200);
        sheet.drawFrame(image.getGraphics(), 0, 100, 100, 4, 0, 0);
        // Turned a quarter, as blitClipped and transformImage turn: 32 wide, 16 high, at (0, -8).
        assertEquals(0xFF0000FF, TestHost.pixel(image, 100, 92));
        assertEquals(0xFF0000FF, TestHost.pixel(image, 131, 107));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 99, 92));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 100, 91));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 132, 107));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 131, 108));
    }
}
