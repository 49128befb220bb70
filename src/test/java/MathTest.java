import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 5: fixed-point maths on the sine table the program loaded. */
@RunWith(Emulated.class)
public class MathTest {
    @Test
    public void sineInAllFourQuadrants() {
        assertEquals(2896, GameCanvas.sin(256));
        assertEquals(2896, GameCanvas.sin(768));
        assertEquals(-2896, GameCanvas.sin(1280));
        assertEquals(-2896, GameCanvas.sin(1792));
        assertEquals(-4096, GameCanvas.sin(1536));
        assertEquals(0, GameCanvas.sin(1024));
        assertEquals("angles wrap at a turn", GameCanvas.sin(256), GameCanvas.sin(2048 + 256));
    }

    @Test
    public void segmentsRoundHalfAwayFromZero() {
        assertEquals(1, GameCanvas.segmentIntersect(0, 0, -1, 0, -1, 0, -1, -1));
        assertEquals(-1, GameCanvas.intersectX);
        assertEquals(0, GameCanvas.intersectY);
    }
}
