/*
 * Pins the layout constants on LayoutConstants, PanelConstants, WindowConstants and ImageUtil to
 * fixed numbers, so changing any of them fails here.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 16: the layout constants hold the values their comments give. */
@RunWith(Emulated.class)
public class LayoutTest {
    @Test
    public void layoutConstants() {
        assertEquals(220, LayoutConstants.hudX);
        assertEquals(305, LayoutConstants.hudY);
        assertEquals(11, LayoutConstants.tileOffsets[1]);
        assertArrayEquals(new int[] {14, 42, 70}, LayoutConstants.columnWidths);
        assertEquals(512, PanelConstants.buttonMargin);
        assertEquals(20, WindowConstants.panelX);
        assertEquals(-1536, WindowConstants.menuOffset);
        assertEquals(240, ImageUtil.canvasWidth);
        assertEquals(67, WindowConstants.dialogX);
        // These three are compared with ImageUtil.scaleValue of a base number rather than a
        // literal, so they follow whatever that scaling returns.
        assertEquals(ImageUtil.scaleValue(600), WindowConstants.maxWidth);
        assertEquals(ImageUtil.scaleValue(200), WindowConstants.minSize);
        assertEquals(ImageUtil.scaleValue(4000), WindowConstants.maxSize);
    }
}
