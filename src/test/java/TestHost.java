import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Helpers for tests that run inside MicroEmulator (see Emulated). */
public class TestHost {
    /** Files written here are resources of the program. */
    static final File DATA = new File("target/test-data");

    /** Lets the game run its first frames, then pauses it. */
    public static void pauseAfterFrames() throws InterruptedException {
        // Up to 500 waits of 20 ms, about ten seconds, for three frames; if they never come, the
        // game is paused all the same.
        for (int wait = 0; GameCanvas.frameCount < 3 && wait < 500; wait++) {
            Thread.sleep(20);
        }
        GameCanvas.instance.hideNotify();
    }

    /** Runs one frame of the paused game, drawing to g (tests run on the event thread). */
    static void frame(Graphics g) {
        // The finally puts paused back even when paint throws, so a failing frame still leaves the
        // game paused for the next test.
        GameCanvas.paused = false;
        try {
            GameCanvas.instance.paint(g);
        } finally {
            GameCanvas.paused = true;
        }
    }

    /** Drawing back to the screen, with the scale effect's settings as the program's start makes them. */
    static void drawAsAtStart() {
        SpriteSheet.targetBuffer = null;
        GameCanvas.effectParams[11] = new int[] {-1, 100, -1};
    }

    /** A blank image that the drawing helpers draw to (GameCanvas.graphics). */
    static Image screen(int width, int height) {
        Image image = Image.createImage(width, height);
        GameCanvas.setGraphics(image.getGraphics());
        return image;
    }

    /**
     * The pixel at (x, y) as one ARGB int, as getRGB gives it.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Writes a resource the program can open as "/" + name. */
    static void writeResource(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(DATA, name));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Strings the blob file holds: content types first. */
    static final String[] BLOBS = {"audio/x-wav", "audio/midi", "\u00fcber"};

    /** Writes the blob file and has the program load it (it loads blobs once). */
    static void loadBlobs() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Counts and lengths are single bytes (write keeps the low 8 bits), so at most 255 strings
        // of up to 255 UTF-8 bytes each; ü takes two bytes, so the third string's length byte is
        // 5.
        out.write(BLOBS.length);
        for (int i = 0; i < BLOBS.length; i++) {
            byte[] bytes = BLOBS[i].getBytes("UTF-8");
            out.write(bytes.length);
            out.write(bytes);
        }
        writeResource("blobs", out.toByteArray());
        GameCanvas.loadStringBlobs("/blobs");
    }

    /** An archive of one segment. */
    static byte[] archive(byte[][] entries) throws IOException {
        return archiveFiles(entries, new int[] {0})[0];
    }

    /**
     * An archive split into segments at the given entry indexes: the base file holds the header
     * and segment 0, file k (named "name.k") segment k. Each segment holds its entries' start
     * offsets in its file, then the entries, each beginning with its marker byte.
     */
    static byte[][] archiveFiles(byte[][] entries, int[] starts) throws IOException {
        byte[][] files = new byte[starts.length][];
        for (int segment = 0; segment < starts.length; segment++) {
            int first = starts[segment];
            int end = segment + 1 < starts.length ? starts[segment + 1] : entries.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (segment == 0) {
                // Header, in 16-bit little-endian fields: entry count, segment count, then the
                // first entry index of each segment.
                writeShort(out, entries.length);
                writeShort(out, starts.length);
                for (int i = 0; i < starts.length; i++) {
                    writeShort(out, starts[i]);
                }
            }
            // One offset per entry plus a closing one at the file's end, so an entry's length is
            // the next offset minus its own. One segment of two entries: 6 header bytes and 12
            // table bytes, so entry 0 starts at 18.
            int offset = out.size() + 4 * (end - first + 1);
            for (int i = first; i <= end; i++) {
                writeInt(out, offset);
                offset += i < end ? entries[i].length : 0;
            }
            for (int i = first; i < end; i++) {
                out.write(entries[i]);
            }
            files[segment] = out.toByteArray();
        }
        return files;
    }

    /**
     * Low byte first; bits above the low 16 are dropped.
     */
    static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value);
        writeShort(out, value >> 16);
    }

    /** Prefixes data with an entry's marker byte. */
    static byte[] entry(int marker, byte[] data) {
        byte[] entry = new byte[data.length + 1];
        entry[0] = (byte) marker;
        System.arraycopy(data, 0, entry, 1, data.length);
        return entry;
    }

    /** Waits up to two seconds for the sound worker to bring the condition about. */
    static boolean eventually(Condition condition) throws InterruptedException {
        // 200 waits of 10 ms; the condition is checked once more after the last wait.
        for (int wait = 0; wait < 200 && !condition.holds(); wait++) {
            Thread.sleep(10);
        }
        return condition.holds();
    }

    interface Condition {
        boolean holds();
    }
}
