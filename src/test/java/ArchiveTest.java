import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 4: resource archives, their entries, string tables and blobs. */
@RunWith(Emulated.class)
public class ArchiveTest {
    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        java.util.Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** Has loadStringBlobs load again: it loads once. */
    private static void forgetBlobs() throws Exception {
        Field blobs = GameCanvas.class.getDeclaredField("stringBlobs");
        blobs.setAccessible(true);
        blobs.set(null, null);
    }

    @Test
    public void loadingBlobsKeepsThePendingEntryRead() throws Exception {
        TestHost.writeResource("pending", TestHost.archive(new byte[][] {
                TestHost.entry(0, filled(3, 1)), TestHost.entry(0, filled(100, 2)), TestHost.entry(0, filled(4, 3))}));
        GameCanvas.openDataFile("/pending");
        assertArrayEquals(filled(3, 1), GameCanvas.readEntry(0));
        forgetBlobs();
        TestHost.loadBlobs();
        assertArrayEquals(filled(4, 3), GameCanvas.readEntry(2));
        GameCanvas.closeData();
    }
}
