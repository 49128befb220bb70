/*
 * Runs once the emulator has started the MIDlet and let at least three frames pass. It checks that
 * the sine table is loaded, that one more frame raises frameCount by exactly one and paints known
 * colours at three points of a 240x320 screen, and that the script table ends at index 28.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: the MIDlet starts, frames run, the shipped archives load and script 0 is drawn. */
@RunWith(Emulated.class)
public class RunTest {
    @Test
    public void runTheProgram() throws Exception {
        assertTrue(GameCanvas.frameCount >= 3);
        assertTrue(GameCanvas.instance instanceof ImageUtil);
        assertEquals(4096, GameCanvas.sin(512));
        assertEquals(2896, GameCanvas.sin(256));
        assertEquals(0, GameCanvas.sin(0));
        Image screen = Image.createImage(240, 320);
        int frames = GameCanvas.frameCount;
        TestHost.frame(screen.getGraphics());
        assertEquals(frames + 1, GameCanvas.frameCount);
        assertEquals(0xFF102040, TestHost.pixel(screen, 5, 5));
        assertEquals(0xFF3060C0, TestHost.pixel(screen, 100, 40));
        assertEquals(0xFFFFFFFF, TestHost.pixel(screen, 100, 200));
        // 29 scripts: the last one is there, and empty.
        ScriptPlayer.drawScript(screen.getGraphics(), 28, 0, 0);
        // Index 29 has to throw ArrayIndexOutOfBoundsException, so a table longer than 29 scripts
        // reaches fail.
        try {
            ScriptPlayer.drawScript(screen.getGraphics(), 29, 0, 0);
            fail("only 29 scripts");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
