/*
 * Checks GameCanvas's fixed-point helpers, where 4096 means 1.0 and a full turn is 2048 angle
 * steps, as sin(512) = 4096 shows. segmentIntersect returns a result code and leaves its point in
 * the static fields intersectX and intersectY, so each read of those fields must come right after
 * the call that set them.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 5: fixed-point maths on the sine table the program loaded. */
@RunWith(Emulated.class)
public class MathTest {
    @Test
    public void sineInAllFourQuadrants() {
        // 256 is an eighth of a turn: 4096 times about 0.7071 gives 2896.
        assertEquals(2896, GameCanvas.sin(256));
        assertEquals(2896, GameCanvas.sin(768));
        assertEquals(-2896, GameCanvas.sin(1280));
        assertEquals(-2896, GameCanvas.sin(1792));
        assertEquals(-4096, GameCanvas.sin(1536));
        assertEquals(0, GameCanvas.sin(1024));
        assertEquals("angles wrap at a turn", GameCanvas.sin(256), GameCanvas.sin(2048 + 256));
        assertEquals("sin(-a) = -sin(a)", -2896, GameCanvas.sin(-256));
    }

    @Test
    public void segmentsRoundHalfAwayFromZero() {
        // The two segments meet at their shared end (-1, 0); the reported x must come out as -1,
        // not 0, so negative results round away from zero.
        assertEquals(1, GameCanvas.segmentIntersect(0, 0, -1, 0, -1, 0, -1, -1));
        assertEquals(-1, GameCanvas.intersectX);
        assertEquals(0, GameCanvas.intersectY);
    }

    @Test
    public void fixedPointMaths() {
        assertEquals(4096, GameCanvas.tan(256));
        assertEquals(-4096, GameCanvas.tan(768));
        assertEquals(Integer.MAX_VALUE, GameCanvas.tan(0));
        // 2.0 times 1.5: 8192 * 6144 >> 12 = 12288.
        assertEquals(12288, GameCanvas.fixedMul(8192, 6144));
        assertEquals(-12288, GameCanvas.fixedMul(-8192, 6144));
        assertEquals(2048, GameCanvas.fixedDiv(4096, 8192));
        assertEquals(6144, GameCanvas.fixedDiv(3 * 4096, 2 * 4096));
        // 6144 is exactly 1.5 and rounds up to 2; 6143 is just under it and gives 1.
        assertEquals(2, GameCanvas.fixedToInt(6144));
        assertEquals(1, GameCanvas.fixedToInt(6143));
        assertEquals(1, GameCanvas.segmentIntersect(0, 0, 10, 0, 5, -5, 5, 5));
        assertEquals(5, GameCanvas.intersectX);
        assertEquals(0, GameCanvas.intersectY);
        // Indices come back ordered by ascending key: 10 at index 1, 15 at 3, 20 at 2, 30 at 0.
        assertArrayEquals(new int[] {1, 3, 2, 0}, GameCanvas.sortIndicesByKey(new int[] {30, 10, 20, 15}, 1, 0));
        assertEquals("nothing to sort", 0, GameCanvas.sortIndicesByKey(new int[0], 1, 0).length);
        GameCanvas.seedRandom(42);
        int first = GameCanvas.randomRange(3, 9);
        GameCanvas.seedRandom(42);
        assertEquals(first, GameCanvas.randomRange(3, 9));
    }

    @Test
    public void segmentsThatDoNotCross() {
        // Result codes: -1 for a collinear overlap, 0 for no crossing, and 1 for a single point,
        // including ends that only touch.
        assertEquals("parallel and overlapping", -1, GameCanvas.segmentIntersect(0, 0, 10, 0, 2, 0, 8, 0));
        assertEquals("parallel apart", 0, GameCanvas.segmentIntersect(0, 0, 10, 0, 0, 3, 10, 3));
        assertEquals("boxes apart", 0, GameCanvas.segmentIntersect(0, 0, 1, 1, 5, 5, 6, 6));
        assertEquals("boxes overlap, lines miss", 0, GameCanvas.segmentIntersect(0, 0, 10, 10, 0, 9, 3, 10));
        assertEquals("touching at an end", 1, GameCanvas.segmentIntersect(0, 0, 4, 4, 4, 4, 8, 0));
        assertEquals(4, GameCanvas.intersectX);
        assertEquals(4, GameCanvas.intersectY);
    }

    @Test
    public void randomRangeStaysInItsRange() {
        GameCanvas.seedRandom(7);
        for (int i = 0; i < 200; i++) {
            int value = GameCanvas.randomRange(-3, 4);
            assertTrue(value >= -3 && value < 4);
        }
        // Values fall from lo up to hi - 1; when lo equals hi, that bound is returned.
        assertEquals("an empty range gives its bound", 5, GameCanvas.randomRange(5, 5));
    }

    @Test
    public void sortingKeepsEveryIndexOnce() {
        // The duplicate keys 5 and 1 check that ties neither drop nor repeat an index, and that
        // keys never decrease along the result.
        int[] keys = {5, 1, 5, 3, 1, 9, 0};
        int[] sorted = GameCanvas.sortIndicesByKey(keys, 1, 0);
        assertEquals(keys.length, sorted.length);
        boolean[] seen = new boolean[keys.length];
        for (int i = 0; i < sorted.length; i++) {
            assertFalse(seen[sorted[i]]);
            seen[sorted[i]] = true;
            assertTrue(i == 0 || keys[sorted[i - 1]] <= keys[sorted[i]]);
        }
    }
}
