/*
 * Draws through GameCanvas and SpriteSheet onto the emulated screen, read back with
 * TestHost.pixel, and into plain int arrays chosen with target, which sets SpriteSheet's buffer,
 * its size, its blend mode and a clip covering the whole buffer. transformed and over are
 * reference routines for what a transform of a picture and an alpha blend should give, and the
 * tests compare the drawing code with them pixel by pixel, blends within 2 per channel. After each
 * test drawAsAtStart sends drawing back to the screen, since target leaves SpriteSheet's statics
 * set.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 7: drawing to the screen or to a software pixel buffer. */
@RunWith(Emulated.class)
public class DrawTest {
    @Test
    public void arcsSpanTheirBox() {
        Image image = TestHost.screen(120, 80);
        GameCanvas.graphics.setColor(0xFF0000);
        GameCanvas.drawArc(10, 10, 60, 30, 0, 360);
        boolean right = false;
        boolean bottom = false;
        // Samples a 6x10 patch at x 66..71, y 20..29 near the right end of the 60x30 box, and
        // three rows y 36..38 across x 20..59 near its bottom; one red pixel in each is enough.
        for (int i = 0; i < 120; i++) {
            right |= i < 80 && TestHost.pixel(image, 66 + i % 6, 20 + i / 6 % 10) == 0xFFFF0000;
            bottom |= TestHost.pixel(image, 20 + i % 40, 36 + i / 40) == 0xFFFF0000;
        }
        assertTrue(right);
        assertTrue(bottom);
    }

    /** What a transform makes of a w x h picture: flips first, then a quarter turn clockwise. */
    static int[] transformed(int[] src, int w, int h, int t) {
        // Bit 1 mirrors x and bit 2 mirrors y, then bit 4 turns the picture clockwise and swaps
        // its width and height: in a 3x2 picture with t = 4, source (0, 0) goes to x = h - 1 - 0 =
        // 1, y = 0 of the 2-wide result.
        int outW = (t & 4) != 0 ? h : w;
        // The result has w * h cells whether or not it is turned; outW only sets its row length.
        int[] out = new int[w * h];
        for (int sy = 0; sy < h; sy++) {
            for (int sx = 0; sx < w; sx++) {
                int x = (t & 1) != 0 ? w - 1 - sx : sx;
                int y = (t & 2) != 0 ? h - 1 - sy : sy;
                if ((t & 4) != 0) {
                    int turned = h - 1 - y;
                    y = x;
                    x = turned;
                }
                out[y * outW + x] = src[sy * w + sx];
            }
        }
        return out;
    }

    private static final int[] PICTURE = {1, 2, 3, 4, 5, 6};

    private static void target(int[] buffer, int width, int height, int mode) {
        // The clip covers the whole buffer, so tests that need a smaller clip set it afterwards.
        SpriteSheet.targetBuffer = buffer;
        SpriteSheet.targetWidth = width;
        SpriteSheet.targetHeight = height;
        SpriteSheet.targetMode = mode;
        SpriteSheet.clipX = 0;
        SpriteSheet.clipY = 0;
        SpriteSheet.clipWidth = width;
        SpriteSheet.clipHeight = height;
    }

    @After
    public void screenAgain() {
        TestHost.drawAsAtStart();
    }

    @Test
    public void drawing() {
        Image image = TestHost.screen(120, 80);
        Graphics g = GameCanvas.graphics;
        g.setColor(0x00FF00);
        GameCanvas.fillRect(g, 10, 10, 5, 5);
        GameCanvas.drawRect(30, 10, 5, 5);
        GameCanvas.drawLine(50, 10, 60, 10);
        // Per the checks at x 70 and 71, the red-then-blue row is drawn mirrored.
        GameCanvas.drawRgb(g, new int[] {0xFFFF0000, 0xFF0000FF}, 0, 2, 70, 10, 2, 1, false, false, 1);
        Image red = Image.createImage(2, 2);
        Graphics redGraphics = red.getGraphics();
        redGraphics.setColor(0xFF0000);
        redGraphics.fillRect(0, 0, 2, 2);
        // BOTTOM | RIGHT puts the 2x2 image's lower right corner at 100, 40, so it covers 98..99,
        // 38..39 and leaves 100, 40 white.
        GameCanvas.drawImage(g, red, 100, 40, Graphics.BOTTOM | Graphics.RIGHT);
        GameCanvas.vibrate(10);
        assertEquals(0xFF00FF00, TestHost.pixel(image, 12, 12));
        // The rectangle's edge at 30, 10 is drawn and its inside at 32, 12 is not.
        assertEquals(0xFF00FF00, TestHost.pixel(image, 30, 10));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 32, 12));
        assertEquals(0xFF00FF00, TestHost.pixel(image, 55, 10));
        assertEquals("flipped", 0xFF0000FF, TestHost.pixel(image, 70, 10));
        assertEquals(0xFFFF0000, TestHost.pixel(image, 71, 10));
        assertEquals(0xFFFF0000, TestHost.pixel(image, 98, 38));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 100, 40));
        // 0..50 intersected with 20..120 leaves x from 20, width 30.
        GameCanvas.setClipRect(g, 0, 0, 50, 50);
        GameCanvas.intersectClip(g, 20, 20, 100, 100);
        assertEquals(20, GameCanvas.clipLeft(g));
        assertEquals(30, GameCanvas.clipWidth(g));
        // Fills from the colour buffer only inside the clip, so 25, 45 turns blue and 55, 25,
        // right of x 50, stays white, and the clip is kept afterwards.
        GameCanvas.fillColorBuffer(0xFF0000FF);
        GameCanvas.fillRectClipped(g, 0, 0, 120, 80);
        assertEquals(0xFF0000FF, TestHost.pixel(image, 25, 45));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 55, 25));
        assertEquals("the clip is restored", 20, GameCanvas.clipTop(g));

        // The same calls again, now into a 20x10 array in blend mode 0.
        int[] buffer = new int[20 * 10];
        target(buffer, 20, 10, 0);
        g.setColor(0xFF0000);
        GameCanvas.fillRect(g, 1, 1, 3, 3);
        GameCanvas.drawLine(0, 8, 19, 8);
        GameCanvas.drawRect(10, 1, 4, 4);
        GameCanvas.drawImage(g, red, 16, 0, 0);
        GameCanvas.setClipRect(g, 0, 0, 7, 10);
        GameCanvas.fillColorBuffer(0xFF00FF00);
        GameCanvas.fillRectClipped(g, 5, 5, 5, 2);
        assertEquals(0xFFFF0000, buffer[1 * 20 + 1]);
        // The 3x3 fill covers x 1..3, so x 4 stays 0.
        assertEquals(0, buffer[1 * 20 + 4]);
        assertEquals(0xFFFF0000, buffer[8 * 20 + 19]);
        // The rectangle from 10, 1 of size 4 has its lower right corner at 14, 5, drawn, while its
        // inside at 12, 3 stays empty.
        assertEquals(0xFFFF0000, buffer[5 * 20 + 14]);
        assertEquals(0, buffer[3 * 20 + 12]);
        // The 2x2 image at 16, 0 with anchor 0 covers 16..17, 0..1.
        assertEquals(0xFFFF0000, buffer[1 * 20 + 17]);
        assertEquals(0xFF00FF00, buffer[6 * 20 + 6]);
        // The clip is 7 wide, so the fill reaches x 6 but not x 7.
        assertEquals("clipped", 0, buffer[6 * 20 + 7]);
    }

    @Test
    public void transformImageTurnsAndFlips() {
        for (int t = 0; t < 8; t++) {
            // Turned transforms are given width 2 and height 3; only the first six cells of the
            // result are compared with the reference turn of the 3x2 picture.
            int[] out = SpriteSheet.transformImage(PICTURE, (t & 4) != 0 ? 2 : 3, (t & 4) != 0 ? 3 : 2, t);
            int[] copy = new int[6];
            System.arraycopy(out, 0, copy, 0, 6);
            assertArrayEquals("transform " + t, transformed(PICTURE, 3, 2, t), copy);
        }
    }

    @Test
    public void blitClippedTurnsFlipsAndClipsAtEachEdge() {
        // {1, 1} lies inside, and for it the clip is cut to x 2..3; the others cross the top left,
        // the right and bottom, the left and bottom, and the right and top edges of the 6x5
        // target.
        int[][] places = {{1, 1}, {-1, -1}, {4, 3}, {-2, 3}, {4, -2}};
        for (int t = 0; t < 8; t++) {
            int w = (t & 4) != 0 ? 2 : 3;
            int h = (t & 4) != 0 ? 3 : 2;
            int[] picture = transformed(PICTURE, 3, 2, t);
            for (int p = 0; p < places.length; p++) {
                int[] dest = new int[6 * 5];
                target(dest, 6, 5, 0);
                if (p == 0) {
                    SpriteSheet.clipX = 2;
                    SpriteSheet.clipWidth = 2;
                }
                SpriteSheet.blitClipped(dest, 6, 5, 0, places[p][0], places[p][1], PICTURE, 3, 2, 0, t);
                for (int y = 0; y < 5; y++) {
                    for (int x = 0; x < 6; x++) {
                        int px = x - places[p][0];
                        int py = y - places[p][1];
                        // A pixel must hold the transformed picture only where it lies inside both
                        // the picture and the horizontal clip; everywhere else it must stay 0.
                        boolean inside = px >= 0 && py >= 0 && px < w && py < h
                                && x >= SpriteSheet.clipX && x < SpriteSheet.clipX + SpriteSheet.clipWidth;
                        assertEquals("transform " + t + " at " + places[p][0] + "," + places[p][1] + ": " + x + "," + y,
                                inside ? picture[py * w + px] : 0, dest[y * 6 + x]);
                    }
                }
            }
        }
    }

    private static void assertNear(int expected, int actual) {
        // Each of the four channels, alpha included, may differ by up to 2 to allow for rounding.
        for (int shift = 0; shift < 32; shift += 8) {
            int difference = (expected >>> shift & 255) - (actual >>> shift & 255);
            assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual), Math.abs(difference) <= 2);
        }
    }

    /** Source over destination, in 8-bit channels. */
    private static int over(int src, int dst) {
        // Blends straight colours, not premultiplied ones: 0x80FF0000 over opaque blue gives alpha
        // 1, red 255 * 0.502 = 128 and blue 255 * 0.498 = 127, so 0xFF80007F, while over a clear
        // pixel the result is the source.
        double a = (src >>> 24) / 255.0;
        double b = (dst >>> 24) / 255.0;
        double out = a + b * (1 - a);
        int result = (int) Math.round(out * 255) << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            double c = ((src >> shift & 255) * a + (dst >> shift & 255) * b * (1 - a)) / out;
            result |= (int) Math.round(c) << shift;
        }
        return result;
    }

    @Test
    public void alphaBlendsOntoOpaqueAndTranslucentPixels() {
        int red = 0x80FF0000;
        int[] opaque = {0xFF0000FF};
        int[] translucent = {0x800000FF};
        int[] clear = {0};
        // Mode 0 is checked over an opaque pixel only; mode 1 also over translucent and clear
        // pixels, where the resulting alpha is below 255.
        for (int mode = 0; mode < 2; mode++) {
            int[][] dests = mode == 0 ? new int[][] {opaque.clone()} : new int[][] {opaque.clone(), translucent.clone(), clear.clone()};
            for (int d = 0; d < dests.length; d++) {
                int before = dests[d][0];
                target(dests[d], 1, 1, mode);
                SpriteSheet.blitClipped(dests[d], 1, 1, mode, 0, 0, new int[] {red}, 1, 1, 2, 0);
                assertNear(over(red, before), dests[d][0]);
                // Restores the pixel so that each of the three drawing calls blends onto the same
                // destination.
                dests[d][0] = before;
                SpriteSheet.fillAlphaRect(dests[d], 1, 1, mode, 0, 0, 1, 1, red);
                assertNear(over(red, before), dests[d][0]);
                dests[d][0] = before;
                SpriteSheet.drawLine(dests[d], 1, 1, mode, 0, 0, 0, 0, red);
                assertNear(over(red, before), dests[d][0]);
            }
        }
        int[] dest = {0xFF0000FF, 0};
        target(dest, 2, 1, 0);
        // In copy mode 1 both source pixels have alpha 0, so neither destination pixel changes.
        SpriteSheet.blitClipped(dest, 2, 1, 0, 0, 0, new int[] {0, 0x00FFFFFF}, 2, 1, 1, 0);
        assertArrayEquals("copy mode 1 skips clear pixels", new int[] {0xFF0000FF, 0}, dest);
    }

    @Test
    public void theScaleEffectDrawsTheScaledSize() {
        Image image = TestHost.screen(120, 80);
        int[] red = new int[10 * 10];
        java.util.Arrays.fill(red, 0xFFFF0000);
        GameCanvas.enableEffect(11, false);
        assertTrue(GameCanvas.isEffectEnabled(11));
        // With the effect on but its size parameter unchanged, applyEffects returns the array it
        // was given and draws nothing.
        assertSame("full size draws nothing", red, GameCanvas.applyEffects(GameCanvas.graphics, red, 20, 20, 10, 10, 0, false, false));
        GameCanvas.effectParams[11][1] = 50;
        // At 50 the effect draws the picture itself and returns null; red must reach the centre
        // 25, 25 of the 10x10 box at 20, 20, while 26, 20 and 20, 26 stay white.
        assertNull(GameCanvas.applyEffects(GameCanvas.graphics, red, 20, 20, 10, 10, 0, false, false));
        assertEquals(0xFFFF0000, TestHost.pixel(image, 25, 25));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 26, 20));
        assertEquals(0xFFFFFFFF, TestHost.pixel(image, 20, 26));
        // With an alpha, into a pixel buffer (the host's drawRGB copies pixels without blending).
        int[] buffer = new int[30 * 30];
        java.util.Arrays.fill(buffer, 0xFFFFFFFF);
        target(buffer, 30, 30, 0);
        Image source = Image.createRGBImage(red, 10, 10, false);
        GameCanvas.effectParams[11][1] = 200;
        GameCanvas.effectParams[11][2] = 128;
        // With parameter 1 at 200 and parameter 2 at 128, the check below expects red at alpha 128
        // blended onto white at 25, 25, and white just right of it and just below it.
        GameCanvas.getScaledPixels(GameCanvas.graphics, source, 5, 5, 10, 10, 0, false, false);
        assertNear(over(0x80FF0000, 0xFFFFFFFF), buffer[25 * 30 + 25]);
        assertEquals(0xFFFFFFFF, buffer[25 * 30 + 26]);
        assertEquals(0xFFFFFFFF, buffer[26 * 30 + 25]);
        GameCanvas.disableEffect(11, false);
        assertFalse(GameCanvas.isEffectEnabled(11));
    }
}
