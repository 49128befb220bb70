/*
 * Checks Animator as it plays the default animation that SpriteCache prepares from sprite sheet
 * 162, drawn at the centre of a 10x10 screen, and the static fillGradient, which fills a pixel
 * array with one colour whose alpha varies by column according to a mode. The first test also
 * checks the range kept for pan, the second that a repeat count ends play on its last pass.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 14: the effect animator loops image 162, and fills gradients. */
@RunWith(Emulated.class)
public class AnimatorTest {
    private static int shown(Animator animator) {
        Image image = TestHost.screen(10, 10);
        animator.render(5, 5, 4096, 0);
        return TestHost.pixel(image, 5, 5);
    }

    @Test
    public void effectAnimator() {
        SpriteCache.clearCache();
        // Puts AnimationTest's sheet in slot 162 so that prepareDefaultAnimation finds a red frame
        // of 1 unit followed by a blue frame of 2 units.
        ImageUtil.spriteSheets[162] = AnimationTest.sheet();
        SpriteCache.prepareDefaultAnimation(0, 0);
        Animator animator = new Animator(true);
        assertEquals("stopped: nothing drawn", 0xFFFFFFFF, shown(animator));
        animator.start(0, 0, 0, 0);
        assertEquals(0xFFFF0000, shown(animator));
        // Times here are on another scale than PauseHandler's: the checks fit a pass of 1000,
        // where 400 falls in the blue frame and 400 + 700 = 1100 wraps to 100 into the next red
        // one.
        animator.advance(400);
        assertEquals("a third of the way: the second frame", 0xFF0000FF, shown(animator));
        animator.advance(700);
        assertEquals("it loops", 0xFFFF0000, shown(animator));
        // Per these checks pan is clamped to 0..255 (300 gives 255, -7 gives 0), while -1 is kept
        // as the unset value.
        animator.setVolume(5, false, 300);
        assertEquals(255, animator.pan);
        animator.setVolume(5, false, -7);
        assertEquals(0, animator.pan);
        animator.setVolume(5, false, -1);
        assertEquals("unset", -1, animator.pan);
        animator.stop();
        assertEquals(0xFFFFFFFF, shown(animator));
    }

    @Test
    public void aCountedRepeatStopsOnItsLastPass() {
        Animator animator = new Animator(true);
        animator.start(0, 0, 0, 0);
        animator.repeats = 2;
        // Just over one pass uses one of the two repeats and play goes on; the next 1000 finish
        // the last pass and stop the animator.
        animator.advance(1001);
        assertEquals(1, animator.repeats);
        assertFalse(animator.stopped);
        animator.advance(1000);
        assertTrue(animator.stopped);
    }

    @Test
    public void gradientModes() {
        int[] pixels = new int[8];
        // Mode 0 gives every column the start alpha, here 50, with the colour in the low 24 bits.
        Animator.fillGradient(pixels, 8, 1, 4, 0x123456, 0, 50, 0, 0);
        assertEquals(50 << 24 | 0x123456, pixels[7]);
        // Expected alphas per mode: mode 1 rises by 200 / 4 = 50 a column over the fade of 4 and
        // then holds 200; mode 2 rises over the whole width of 8, 25 a column; mode 3 rises over 2
        // columns and falls again at the right edge.
        int[][] alphas = {{0, 50, 100, 150, 200, 200, 200, 200}, {0, 25, 50, 75, 100, 125, 150, 175},
                {0, 100, 200, 200, 200, 200, 200, 100}};
        int[] modes = {1, 2, 3};
        int[] fades = {4, 4, 2};
        for (int m = 0; m < modes.length; m++) {
            Animator.fillGradient(pixels, 8, 1, fades[m], 0x123456, 0, 0, 200, modes[m]);
            for (int col = 0; col < 8; col++) {
                assertEquals("mode " + modes[m] + " column " + col, alphas[m][col] << 24 | 0x123456, pixels[col]);
            }
        }
        int[] square = new int[16];
        // In mode 5 on a 4x4 square column 0 gets the end colour at full end alpha, and row 3,
        // column 2 gets half of both: 0x402010 at alpha 100.
        Animator.fillGradient(square, 4, 4, 1, 0x000000, 0x804020, 0, 200, 5);
        assertEquals("column 0 takes the end colour", 200 << 24 | 0x804020, square[0]);
        assertEquals(100 << 24 | 0x402010, square[4 * 3 + 2]);
        // A null array must return without throwing.
        Animator.fillGradient(null, 4, 4, 1, 0, 0, 0, 0, 0);
    }
}
