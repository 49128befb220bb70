import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10: UI scripts, loaded by loadScripts from an archive "/5" the test writes. */
@RunWith(Emulated.class)
public class ScriptTest {
    /** A record: a skipped byte, opcode, argument, offset, the body's 16-bit fields, 2 spare bytes. */
    static byte[] record(int opcode, int argument, int x, int y, int[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        TestHost.writeShort(out, opcode);
        TestHost.writeShort(out, argument);
        TestHost.writeShort(out, x);
        TestHost.writeShort(out, y);
        for (int i = 0; i < body.length; i++) {
            TestHost.writeShort(out, body[i]);
        }
        TestHost.writeShort(out, 0);
        return out.toByteArray();
    }

    static int[] color(int argb) {
        return new int[] {argb >>> 24, argb >> 16 & 255, argb >> 8 & 255, argb & 255};
    }

    static int[] join(int[]... parts) {
        int length = 0;
        for (int i = 0; i < parts.length; i++) {
            length += parts[i].length;
        }
        int[] joined = new int[length];
        for (int i = 0, at = 0; i < parts.length; at += parts[i++].length) {
            System.arraycopy(parts[i], 0, joined, at, parts[i].length);
        }
        return joined;
    }

    static byte[] script(byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (int i = 0; i < records.length; i++) {
            out.write(records[i], 0, records[i].length);
        }
        return out.toByteArray();
    }

    /** Writes "/5" with the given scripts first (29 in all) and has the program load it. */
    static void loadScripts(byte[]... scripts) throws Exception {
        byte[][] entries = new byte[29][];
        for (int i = 0; i < 29; i++) {
            entries[i] = i < scripts.length ? scripts[i] : new byte[0];
        }
        TestHost.writeResource("5", TestHost.archive(entries));
        ScriptPlayer.loadScripts();
    }

    @After
    public void shippedScripts() {
        new File(TestHost.DATA, "5").delete();
        ScriptPlayer.loadScripts();
    }

    static byte[] triangle(int argument, int argb) {
        return record(9, argument, 0, 0, join(new int[] {1, 1, 30, 1, 1, 30}, color(argb), new int[] {1}));
    }

    static byte[] line(int argument, int argb) {
        return record(10, argument, 0, 0, join(new int[] {0, 40, 50, 40}, color(argb), new int[] {1}));
    }

    static byte[] block(int argument, int x, int y, int w, int h, int argb) {
        return record(5, argument, x, y, join(new int[] {1, w, h}, color(argb), new int[] {0}));
    }

    @Test
    public void writingARecordBackLeavesTrianglesAndLinesBefore() throws Exception {
        loadScripts(script(triangle(1, 0xFF112233), line(2, 0xFF445566), block(3, 0, 0, 4, 4, 0xFF778899)));
        ScriptPlayer.decodeLength(0, 3);
        ScriptPlayer.fillColor3 = 0xFF00FF00;
        ScriptPlayer.quickSortRange(0, 3);
        ScriptPlayer.decodeLength(0, 1);
        assertEquals(0xFF112233, ScriptPlayer.fillColor3);
        ScriptPlayer.decodeLength(0, 2);
        assertEquals(0xFF445566, ScriptPlayer.fillColor3);
        ScriptPlayer.decodeLength(0, 3);
        assertEquals(0xFF00FF00, ScriptPlayer.fillColor3);
    }
}
