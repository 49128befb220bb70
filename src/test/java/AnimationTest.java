/*
 * Drives a PauseHandler over a small sheet built in memory and reads back the pixel it draws at
 * the centre of a 10x10 screen. The tests check that frames change with elapsed time, that a track
 * plays a given number of passes and then goes idle, that a frame of zero time holds the
 * animation, and that a negative count keeps playing in the palette the sheet currently selects.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 12: PauseHandler as an animation player: frames step by time, loop, then go idle. */
@RunWith(Emulated.class)
public class AnimationTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final int GREEN = 0xFF00FF00;

    /** Animation 0: frame 0 (red) for 1 unit, frame 1 (blue) for 2. Animation 1 ends in a frame of no time. */
    static IndexedSpriteData sheet() {
        // Each 1x1 picture holds one palette index (1, 2 and 3), so palette 0 shows them red, blue
        // and green and palette 1 shows all three green.
        return new SheetBuilder().picture(1, 1, new int[] {1}, null).picture(1, 1, new int[] {2}, null)
                .picture(1, 1, new int[] {3}, null)
                .palettes(SheetBuilder.ARGB8888, new int[][] {{0x00FF00FF, RED, BLUE, GREEN}, {0x00FF00FF, GREEN, GREEN, GREEN}})
                .frame(new int[][] {{0, 0, 0, 0}}).frame(new int[][] {{1, 0, 0, 0}}).frame(new int[][] {{2, 0, 0, 0}})
                .animation(new int[][] {{0, 1, 0, 0, 0}, {1, 2, 0, 0, 0}})
                .animation(new int[][] {{0, 1, 0, 0, 0}, {2, 0, 0, 0, 0}}).build();
    }

    private static int shown(PauseHandler player) {
        Image image = TestHost.screen(10, 10);
        player.render();
        return TestHost.pixel(image, 5, 5);
    }

    private static PauseHandler player(IndexedSpriteData sheet) {
        PauseHandler player = new PauseHandler();
        player.setSequence(sheet);
        player.offsetX = 5;
        player.offsetY = 5;
        return player;
    }

    /** Time is added after stepping: a frame's time given in one call shows on the next. */
    private static void play(PauseHandler player, int time) {
        player.advance(time);
        player.advance(0);
    }

    @Test
    public void animationPlayer() {
        IndexedSpriteData sheet = sheet();
        PauseHandler player = player(sheet);
        assertTrue("no track yet", player.isIdle());
        player.startTrack(0, 2);
        assertFalse(player.isIdle());
        assertEquals(RED, shown(player));
        // 39 leaves frame 0 red and one more makes blue, so a unit of frame time is 40 here and a
        // full pass of animation 0 takes 40 + 80 = 120.
        play(player, 39);
        assertEquals(RED, shown(player));
        play(player, 1);
        assertEquals(BLUE, shown(player));
        // The 80 finish frame 1, which ends the first pass and starts the second on red.
        play(player, 80);
        assertEquals("the second pass", RED, shown(player));
        play(player, 40);
        // After 40 more the second pass is on blue; calling startTrack again with the same track
        // keeps that position instead of going back to red.
        player.startTrack(0, 2);
        assertEquals("starting the running track changes nothing", BLUE, shown(player));
        assertFalse(player.isIdle());
        // Ends the second of two passes, so nothing is left to play.
        play(player, 80);
        assertTrue("two passes, then idle", player.isIdle());
        // White is the screen TestHost.screen gives, untouched.
        assertEquals("nothing drawn", 0xFFFFFFFF, shown(player));
    }

    @Test
    public void aFrameOfNoTimeHoldsTheAnimation() {
        PauseHandler player = player(sheet());
        player.startTrack(1, 1);
        // The second frame of animation 1 has time 0, so after reaching it even 1000 more does not
        // move the track or end it.
        play(player, 100);
        assertEquals(GREEN, shown(player));
        play(player, 1000);
        assertEquals(GREEN, shown(player));
        assertFalse(player.isIdle());
    }

    @Test
    public void negativeLoopsRepeatForeverInTheSheetsPalette() {
        IndexedSpriteData sheet = sheet();
        PauseHandler player = player(sheet);
        player.startTrack(0, -1);
        // Five full passes of 40 + 80; with a count of -1 the track is still playing afterwards.
        for (int pass = 0; pass < 5; pass++) {
            play(player, 40);
            play(player, 80);
        }
        assertFalse(player.isIdle());
        assertEquals(RED, shown(player));
        // Only the sheet's palette changes here, and the next render already shows it without
        // restarting the track.
        sheet.selectPalette(1);
        assertEquals(GREEN, shown(player));
    }
}
