/*
 * Builds resource archives in memory, writes them where the emulated program finds its resources,
 * and reads them back through GameCanvas. The helpers write the byte layouts GameCanvas is
 * expected to parse: LZMA entries, tagged values with a kind, an element width and a count, nested
 * rows of tagged values, and string tables of end offsets followed by UTF-8 bytes. The tests cover
 * an archive split over two segment files, every tag kind, string tables and the string blobs,
 * reading entries out of order and back again so that reopening and seeking are exercised, and
 * closing the data file at the end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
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
        // stringBlobs is a private static of GameCanvas, so it is cleared by reflection; with it
        // null, the next TestHost.loadBlobs loads again.
        Field blobs = GameCanvas.class.getDeclaredField("stringBlobs");
        blobs.setAccessible(true);
        blobs.set(null, null);
    }

    /** An LZMA ("alone" format) entry: marker 127 + value, then the compressed data. */
    static byte[] lzma(int value, byte[] data) throws Exception {
        // The marker holds the value after 127, so lzma(5, ...) writes 132 and
        // GameCanvas.decodedValue later reads back 5.
        return TestHost.entry(127 + value, Lzma.compress(data));
    }

    static byte[] text(int lines) throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines; i++) {
            // The repeated phrase and the cycle of i % 7 give the compressor repeats to find,
            // while the running line number keeps each line different.
            text.append("line ").append(i % 7).append(" of the archive, line ").append(i).append('\n');
        }
        return text.toString().getBytes("UTF-8");
    }

    /** A tagged value: tag (element width << 4, kind), count, then elements of the width. */
    static byte[] value(int kind, int width, int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        header(out, kind, width, values.length);
        for (int i = 0; i < values.length; i++) {
            // Width 0 writes 1 byte, width 1 writes 2 and width 2 writes 4, low byte first; write
            // keeps only the low 8 bits, so 0x8000 at width 1 becomes 0x00, 0x80.
            for (int b = 0; b < (width == 0 ? 1 : width == 1 ? 2 : 4); b++) {
                out.write(values[i] >> 8 * b);
            }
        }
        return out.toByteArray();
    }

    /** A tagged array of tagged rows. */
    static byte[] rows(int kind, int prec, byte[]... rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Rows use the same tag as a value, with prec in the high nibble, and are followed by the
        // rows' bytes as they are.
        header(out, kind, prec, rows.length);
        for (int i = 0; i < rows.length; i++) {
            out.write(rows[i], 0, rows[i].length);
        }
        return out.toByteArray();
    }

    private static void header(ByteArrayOutputStream out, int kind, int prec, int count) {
        // A count over 255 sets bit 8 of the tag and is written as a short; the 300-element value
        // below takes this path, others write the count in one byte.
        if (count > 255) {
            out.write(prec << 4 | 8 | kind);
            TestHost.writeShort(out, count);
        } else {
            out.write(prec << 4 | kind);
            out.write(count);
        }
    }

    /** A string table: count, the strings' end offsets, the UTF-8 bytes. */
    static byte[] strings(String[] strings) throws Exception {
        // The UTF-8 bytes are gathered apart so that the count and all end offsets come first; for
        // the table below the ends are 5, 10, 15 and 15, as the 2-byte and 3-byte characters each
        // add to the length and the empty string adds nothing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TestHost.writeInt(out, strings.length);
        for (int i = 0; i < strings.length; i++) {
            bytes.write(strings[i].getBytes("UTF-8"));
            TestHost.writeInt(out, bytes.size());
        }
        out.write(bytes.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void resourceArchives() throws Exception {
        byte[] text = text(60);
        // Per the checks, entries 0 and 1 are in the first file and entry 2 in the second; the
        // bare empty array at index 3 reads back as an entry of length 0.
        byte[][] files = TestHost.archiveFiles(new byte[][] {
                TestHost.entry(0, "hello".getBytes("UTF-8")), lzma(5, text),
                TestHost.entry(0, value(2, 2, new int[] {7, -8})), new byte[0], TestHost.entry(3, filled(5, 9))},
                new int[] {0, 2});
        TestHost.writeResource("segments", files[0]);
        TestHost.writeResource("segments.1", files[1]);
        GameCanvas.openDataFile("/segments");
        assertArrayEquals("hello".getBytes("UTF-8"), GameCanvas.readEntry(0));
        assertArrayEquals(text, GameCanvas.readEntry(1));
        // decodedValue is the value read from the last entry's marker: 5 for the LZMA entry here
        // and 3 for entry 4.
        assertEquals(5, GameCanvas.decodedValue);
        assertArrayEquals("from the next segment file", new int[] {7, -8}, (int[]) GameCanvas.readObject(2));
        assertEquals(0, GameCanvas.readEntry(3).length);
        assertArrayEquals(filled(5, 9), GameCanvas.readEntry(4));
        assertEquals(3, GameCanvas.decodedValue);
        // Having moved on to the second file, reading entry 1 must go back to the first and
        // decompress it again, then step back within that file to entry 0.
        assertArrayEquals("back to segment 0", text, GameCanvas.readEntry(1));
        assertArrayEquals("back within segment 0", "hello".getBytes("UTF-8"), GameCanvas.readEntry(0));
        assertEquals("the length after the marker", 5, GameCanvas.seekEntry(4));
        GameCanvas.closeData();
    }

    @Test
    public void everyTagKind() throws Exception {
        // 300 elements need the 16-bit count; the last is set so the end of the data is checked as
        // well.
        int[] many = new int[300];
        many[299] = 4;
        // As the casts below show, kind 0 reads as byte[], kind 1 as short[], kind 2 as int[],
        // kind 4 as byte[][], kind 5 as short[][][], kind 6 as int[][] and kind 7 as int[][][],
        // and narrower elements are sign-extended, so byte 0x80 read as an int gives -128.
        byte[][] values = {
            value(0, 0, new int[] {1, 255}),
            value(1, 0, new int[] {255, 3}),
            value(1, 1, new int[] {0xFFFF, 300}),
            value(2, 0, new int[] {0x80}),
            value(2, 1, new int[] {0x8000}),
            value(2, 2, new int[] {0x12345678}),
            rows(4, 2, value(0, 0, new int[] {1}), value(0, 0, new int[] {2, 3})),
            rows(5, 1, rows(5, 2, value(1, 1, new int[] {-2}))),
            rows(6, 2, value(2, 2, new int[] {5}), value(2, 1, new int[] {6})),
            rows(7, 0, rows(6, 2, value(2, 0, new int[] {-1}))),
            value(0, 0, many)};
        byte[][] entries = new byte[values.length + 1][];
        for (int i = 0; i < values.length; i++) {
            entries[i] = TestHost.entry(0, values[i]);
        }
        // The extra entry is the bytes of values[6] compressed, which must read back as the same
        // byte[][].
        entries[values.length] = lzma(0, values[6]);
        TestHost.writeResource("tags", TestHost.archive(entries));
        GameCanvas.openDataFile("/tags");
        assertArrayEquals(new byte[] {1, -1}, (byte[]) GameCanvas.readObject(0));
        assertArrayEquals("byte-wide shorts are sign-extended", new short[] {-1, 3}, (short[]) GameCanvas.readObject(1));
        assertArrayEquals(new short[] {-1, 300}, (short[]) GameCanvas.readObject(2));
        assertArrayEquals(new int[] {-128}, (int[]) GameCanvas.readObject(3));
        assertArrayEquals(new int[] {-32768}, (int[]) GameCanvas.readObject(4));
        assertArrayEquals(new int[] {0x12345678}, (int[]) GameCanvas.readObject(5));
        byte[][] bytes = (byte[][]) GameCanvas.readObject(6);
        assertArrayEquals(new byte[] {2, 3}, bytes[1]);
        assertEquals(-2, ((short[][][]) GameCanvas.readObject(7))[0][0][0]);
        int[][] ints = (int[][]) GameCanvas.readObject(8);
        assertEquals(6, ints[1][0]);
        assertEquals(-1, ((int[][][]) GameCanvas.readObject(9))[0][0][0]);
        byte[] long16 = (byte[]) GameCanvas.readObject(10);
        assertEquals("a 16-bit count", 300, long16.length);
        assertEquals(4, long16[299]);
        assertArrayEquals("a compressed entry", new byte[] {1}, ((byte[][]) GameCanvas.readObject(11))[0]);
        // After a compressed entry a raw one must still read correctly.
        assertArrayEquals("read back after the compressed one", new short[] {-1, 3}, (short[]) GameCanvas.readObject(1));
        GameCanvas.closeData();
    }

    @Test
    public void stringTablesAndBlobs() throws Exception {
        // Covers 1-byte, 2-byte and 3-byte UTF-8 characters and an empty string.
        String[] table = {"plain", "\u00fcber", "\u20ac 5", ""};
        TestHost.writeResource("strings", TestHost.archive(new byte[][] {
                TestHost.entry(0, strings(table)), lzma(0, strings(new String[] {"packed", "again"}))}));
        GameCanvas.loadEntry("/strings", 0);
        assertEquals("plain", GameCanvas.getStringAt(0));
        assertEquals("\u00fcber", GameCanvas.getStringAt(1));
        assertEquals("\u20ac 5", GameCanvas.getStringAt(2));
        // getStringAt gives null for a string of length 0, where getString for blob 3 below gives
        // "".
        assertNull("an empty string reads as null", GameCanvas.getStringAt(3));
        GameCanvas.loadEntry("/strings", 1);
        assertEquals("again", GameCanvas.getStringAt(1));
        forgetBlobs();
        TestHost.loadBlobs();
        // These strings come from the blobs TestHost.loadBlobs loads, not from this archive.
        assertEquals("audio/midi", GameCanvas.getString(1));
        assertEquals("\u00fcber", GameCanvas.getString(2));
        assertEquals("", GameCanvas.getString(3));
    }

    @Test
    public void loadingBlobsKeepsThePendingEntryRead() throws Exception {
        // The large middle entry puts some distance between entries 0 and 2.
        TestHost.writeResource("pending", TestHost.archive(new byte[][] {
                TestHost.entry(0, filled(3, 1)), TestHost.entry(0, filled(100, 2)), TestHost.entry(0, filled(4, 3))}));
        GameCanvas.openDataFile("/pending");
        assertArrayEquals(filled(3, 1), GameCanvas.readEntry(0));
        forgetBlobs();
        // Loading the blobs in between must not disturb the open archive, so entry 2 still reads
        // as it was written.
        TestHost.loadBlobs();
        assertArrayEquals(filled(4, 3), GameCanvas.readEntry(2));
        GameCanvas.closeData();
    }
}
