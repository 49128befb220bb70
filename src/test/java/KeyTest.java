/*
 * Feeds raw key codes into the shared GameCanvas instance through keyPressed and keyReleased, then
 * runs TestHost.frame so the queued events become per-slot states, which are read back with
 * isKeyPressed, isKeyDown, isKeyReleased and the findLast queries. Key state is static, so noKeys
 * clears it before each test. The timer test puts the private timer back to zero in a finally
 * block so later tests still get input.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 3: phone keys become slot states, frame by frame. */
@RunWith(Emulated.class)
public class KeyTest {
    private final Graphics g = Image.createImage(240, 320).getGraphics();
    private final GameCanvas canvas = GameCanvas.instance;

    /**
     * Without this, a key left down by an earlier test would read as held or released here.
     */
    @Before
    public void noKeys() {
        GameCanvas.clearKeys();
    }

    @Test
    public void keys() {
        // Events only take effect at the next frame; code -1 lands in slot 1, as the assertions
        // show.
        canvas.keyPressed(-1);
        TestHost.frame(g);
        assertTrue(GameCanvas.isKeyPressed(1));
        assertTrue(GameCanvas.isKeyDown(1));
        assertEquals(1, GameCanvas.findLastPressed());
        TestHost.frame(g);
        assertFalse("held, not pressed again", GameCanvas.isKeyPressed(1));
        assertTrue(GameCanvas.isKeyDown(1));
        // After a second frame down, slot 1 holds state 2, the held value.
        assertEquals(2, GameCanvas.keyStates[1]);
        canvas.keyReleased(-1);
        TestHost.frame(g);
        assertTrue(GameCanvas.isKeyReleased(1));
        assertFalse(GameCanvas.isKeyDown(1));
        assertEquals(1, GameCanvas.findLastReleased());
        // One frame after the release it has gone, and findLastReleased reports -1 for none.
        TestHost.frame(g);
        assertFalse(GameCanvas.isKeyReleased(1));
        assertEquals(-1, GameCanvas.findLastReleased());
    }

    @Test
    public void keyCodesMapToSlots() {
        canvas.keyPressed('2');
        canvas.keyPressed('#');
        canvas.keyPressed(-7);
        canvas.keyPressed(1000);
        TestHost.frame(g);
        assertTrue("keypad 2 shares the up slot", GameCanvas.isKeyPressed(1));
        assertTrue(GameCanvas.isKeyPressed(17));
        assertTrue(GameCanvas.isKeyPressed(19));
        assertTrue("unmapped keys go to slot 0", GameCanvas.isKeyPressed(0));
        assertEquals(19, GameCanvas.findLastPressed());
    }

    @Test
    public void softKeysReleaseThemselves() {
        // No keyReleased call follows: slot 18 reads pressed on the first frame and released on
        // the next.
        canvas.keyPressed(-6);
        TestHost.frame(g);
        assertTrue(GameCanvas.isKeyPressed(18));
        TestHost.frame(g);
        assertTrue(GameCanvas.isKeyReleased(18));
        assertFalse(GameCanvas.isKeyDown(18));
    }

    @Test
    public void aPressInTheFrameOfItsReleaseCountsAsNew() {
        canvas.keyPressed(-3);
        TestHost.frame(g);
        TestHost.frame(g);
        // A release and two presses arrive before a single frame; that frame must still report a
        // fresh press, not a hold.
        canvas.keyReleased(-3);
        canvas.keyPressed(-3);
        canvas.keyPressed(-3);
        TestHost.frame(g);
        assertTrue(GameCanvas.isKeyPressed(3));
        canvas.keyReleased(99);
        TestHost.frame(g);
        assertTrue("releasing a key that is not down changes nothing", GameCanvas.isKeyDown(3));
    }

    @Test
    public void theTimerBlocksInput() throws Exception {
        Field timer = GameCanvas.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // The field is static, so setInt takes null as its target; with the timer at its maximum a
        // press is not recorded at all.
        timer.setInt(null, Integer.MAX_VALUE);
        try {
            canvas.keyPressed(-5);
            TestHost.frame(g);
            assertFalse(GameCanvas.isKeyDown(5));
            assertEquals(-1, GameCanvas.findLastPressed());
        } finally {
            timer.setInt(null, 0);
        }
        canvas.keyPressed(-5);
        TestHost.frame(g);
        assertTrue(GameCanvas.isKeyPressed(5));
    }
}
