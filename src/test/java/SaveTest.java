/*
 * Round-trips bytes through GameCanvas.saveRecord and readRecord by store name: an unknown name
 * reads null, and a later save to the same name replaces the earlier bytes.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 6: saves in MicroEmulator's record stores. */
@RunWith(Emulated.class)
public class SaveTest {
    @Test
    public void saveAndLoad() {
        assertNull("an empty store reads null", GameCanvas.readRecord("fresh"));
        GameCanvas.saveRecord("game", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.readRecord("game"));
        GameCanvas.saveRecord("game", new byte[] {9});
        assertArrayEquals("the second save overwrites record 1", new byte[] {9}, GameCanvas.readRecord("game"));
    }
}
