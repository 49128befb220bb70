import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 7: drawing to the screen or to a software pixel buffer. */
@RunWith(Emulated.class)
public class DrawTest {
    private static Image screen() {
        Image image = Image.createImage(120, 80);
        GameCanvas.setGraphics(image.getGraphics());
        return image;
    }

    @Test
    public void arcsSpanTheirBox() {
        Image image = screen();
        GameCanvas.graphics.setColor(0xFF0000);
        GameCanvas.drawArc(10, 10, 60, 30, 0, 360);
        boolean right = false;
        boolean bottom = false;
        for (int i = 0; i < 120; i++) {
            right |= i < 80 && TestHost.pixel(image, 66 + i % 6, 20 + i / 6 % 10) == 0xFFFF0000;
            bottom |= TestHost.pixel(image, 20 + i % 40, 36 + i / 40) == 0xFFFF0000;
        }
        assertTrue(right);
        assertTrue(bottom);
    }
}
