/*
 * Builds UI script archives byte by byte, writes them as resource "5" and has
 * ScriptPlayer.loadScripts read them. The tests then either draw scripts with drawScript or read
 * and write single records through findRecord and writeRecord. findRecord takes a script index and
 * a record's argument, and exchanges values with the tests through ScriptPlayer's static fields
 * such as color, offsetX, textId and visible. Helpers such as block, gradient, triangle and line
 * fill in each opcode's body. The @After method restores the shipped scripts so later tests do not
 * see this test's archive.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10: UI scripts, loaded by loadScripts from an archive "/5" the test writes. */
@RunWith(Emulated.class)
public class ScriptTest {
    /** A record: a skipped byte, opcode, argument, offset, the body's 16-bit fields, 2 spare bytes. */
    static byte[] record(int opcode, int argument, int x, int y, int[] body) {
        // The record takes 1 + 2 * (5 + body.length) bytes; a block body has 8 values, so a block
        // record is 27 bytes.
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
        // Alpha is shifted with >>> so it stays in 0..255; 0xFF112233 becomes {255, 17, 34, 51}.
        return new int[] {argb >>> 24, argb >> 16 & 255, argb >> 8 & 255, argb & 255};
    }

    static int[] join(int[]... parts) {
        int length = 0;
        for (int i = 0; i < parts.length; i++) {
            length += parts[i].length;
        }
        int[] joined = new int[length];
        // at moves on in the update clause, after each copy, so every part starts where the one
        // before it ended; {1, 1, 30, 1, 1, 30}, a colour and {1} give 11 values.
        for (int i = 0, at = 0; i < parts.length; at += parts[i++].length) {
            System.arraycopy(parts[i], 0, joined, at, parts[i].length);
        }
        return joined;
    }

    static byte[] script(byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One leading zero byte, then the records back to back, with no count or lengths between
        // them.
        out.write(0);
        for (int i = 0; i < records.length; i++) {
            out.write(records[i], 0, records[i].length);
        }
        return out.toByteArray();
    }

    /** Writes "/5" with the given scripts first (29 in all) and has the program load it. */
    static void loadScripts(byte[]... scripts) throws Exception {
        // Padded to 29 entries, the script count RunTest checks for the shipped archive; scripts
        // that are not given become empty.
        byte[][] entries = new byte[29][];
        for (int i = 0; i < 29; i++) {
            entries[i] = i < scripts.length ? scripts[i] : new byte[0];
        }
        TestHost.writeResource("5", TestHost.archive(entries));
        ScriptPlayer.loadScripts();
    }

    @After
    public void shippedScripts() {
        // Removes the test's archive and reloads, so the next test starts from the shipped
        // scripts.
        new File(TestHost.DATA, "5").delete();
        ScriptPlayer.loadScripts();
    }

    static byte[] triangle(int argument, int argb) {
        // Opcode 9: corners (1, 1), (30, 1) and (1, 30), then the colour's four fields and a
        // trailing 1.
        return record(9, argument, 0, 0, join(new int[] {1, 1, 30, 1, 1, 30}, color(argb), new int[] {1}));
    }

    static byte[] line(int argument, int argb) {
        return record(10, argument, 0, 0, join(new int[] {0, 40, 50, 40}, color(argb), new int[] {1}));
    }

    static byte[] block(int argument, int x, int y, int w, int h, int argb) {
        // Opcode 5: a leading 1, width, height, colour and 0. A leading 0 leaves the block
        // undrawn, as record 22 in everyRecord shows by reading back visible false.
        return record(5, argument, x, y, join(new int[] {1, w, h}, color(argb), new int[] {0}));
    }

    @Test
    public void writingARecordBackLeavesTrianglesAndLinesBefore() throws Exception {
        // The three records have bodies of different lengths; writing the last one back must leave
        // the triangle's and the line's colours where findRecord reads them.
        loadScripts(script(triangle(1, 0xFF112233), line(2, 0xFF445566), block(3, 0, 0, 4, 4, 0xFF778899)));
        ScriptPlayer.findRecord(0, 3);
        ScriptPlayer.color = 0xFF00FF00;
        ScriptPlayer.writeRecord(0, 3);
        ScriptPlayer.findRecord(0, 1);
        assertEquals(0xFF112233, ScriptPlayer.color);
        ScriptPlayer.findRecord(0, 2);
        assertEquals(0xFF445566, ScriptPlayer.color);
        ScriptPlayer.findRecord(0, 3);
        assertEquals(0xFF00FF00, ScriptPlayer.color);
    }

    private static final int BLUE = 0xFF0000FF;
    private static final int RED = 0xFFFF0000;
    private static final int WHITE = 0xFFFFFFFF;

    static byte[] image(int argument, int x, int y, int frame, int palette) {
        // Frame and palette sit at body positions 1 and 3. Frame 3 of the font sheet is the glyph
        // for 'a', an 8x8 block one pixel right of the pen.
        return record(0, argument, x, y, new int[] {0, frame, 1, palette, 0});
    }

    static byte[] text(int argument, int x, int y, int textId, int stringIndex) {
        // textId is at body position 1 and stringIndex at position 8; findRecord reads both back
        // into the statics of the same names.
        return record(3, argument, x, y, new int[] {0, textId, 1, 0, 0, 0, 0, 1, stringIndex});
    }

    static byte[] wrapped(int argument, int x, int y, int width, int textId) {
        // Width is at body position 0 and textId at 4. At width 25 two 10-wide glyphs fit on a
        // line, so "ab cd" breaks after the space, and its second line starts 10 lower: text
        // height 8 plus spacing 2.
        return record(4, argument, x, y, new int[] {width, 30, -1, 0, textId, 1, 1, 0, 0, 0, 1, -1, 0, -1});
    }

    static byte[] gradient(int argument, int x, int y, int from, int to) {
        // In everyRecord it runs four rows down from (0, 20), from black to 0xFFFC0000; row i gets
        // 252 * i / 4 of red, so row 1 has 63 (0x3F) and row 3 has 189 (0xBD).
        return record(7, argument, x, y, join(new int[] {1, 10, 4}, color(from), color(to), new int[] {1, 0}));
    }

    /** Loads the strings the scripts show, and the font that draws them. */
    static void strings() throws Exception {
        // textId indexes these four strings: 0 is "ab", 1 is "%mphab cd" and 3 is "abcd". The font
        // sheet becomes ScriptPlayer.widgets, so text and image records draw with it.
        TestHost.writeResource("scriptstrings", TestHost.archive(new byte[][] {
                TestHost.entry(0, ArchiveTest.strings(new String[] {"ab", "%mphab cd", "d", "abcd"}))}));
        GameCanvas.loadEntry("/scriptstrings", 0);
        ScriptPlayer.widgets = new IndexedSpriteData[] {SheetBuilder.font()};
    }

    private static byte[] everyRecord() {
        // One record per kind, with arguments 10 to 22 so findRecord can pick any of them. They
        // are placed apart on a 120x120 image so each assertion sees one record; record 16 nests
        // script 1, a 5x5 blue block, at (60, 60).
        return script(block(10, 0, 0, 10, 10, 0xFF00FF00), gradient(11, 0, 20, 0xFF000000, 0xFFFC0000),
                image(12, 20, 0, 3, 1), text(13, 40, 0, 0, -1), text(14, 40, 10, -1, 3), wrapped(15, 0, 40, 25, 1),
                record(8, 16, 60, 60, new int[] {1, 1}), record(9, 17, 0, 0, join(new int[] {90, 50, 110, 50, 90, 70}, color(0xFFFF00FF), new int[] {1})),
                record(10, 18, 0, 0, join(new int[] {60, 100, 100, 100}, color(BLUE), new int[] {1})),
                record(6, 19, 0, 0, new int[] {0, 0, 1, 0, 0}), record(1, 20, 0, 0, new int[] {5, 5}),
                record(2, 21, 0, 0, new int[0]), record(5, 22, 110, 110, join(new int[] {0, 5, 5}, color(RED), new int[] {0})));
    }

    @Test
    public void uiScripts() throws Exception {
        loadScripts(everyRecord(), script(block(1, 0, 0, 5, 5, BLUE)));
        strings();
        // The slot is static; the finally block clears it so it cannot leak into later tests.
        ScriptPlayer.strings[3] = "b";
        ImageUtil.mphShortcut = false;
        Image image = Image.createImage(120, 120);
        // Points GameCanvas's graphics at the same image, so any record that draws through them
        // lands where the assertions look.
        GameCanvas.setGraphics(image.getGraphics());
        try {
            ScriptPlayer.drawScript(image.getGraphics(), 0, 0, 0);
        } finally {
            ScriptPlayer.strings[3] = null;
        }
        assertEquals("block", 0xFF00FF00, TestHost.pixel(image, 9, 9));
        assertEquals("gradient", 0xFF3F0000, TestHost.pixel(image, 5, 21));
        assertEquals(0xFFBD0000, TestHost.pixel(image, 5, 23));
        assertEquals("image in palette 1", RED, TestHost.pixel(image, 21, 0));
        assertEquals("text from the table", BLUE, TestHost.pixel(image, 51, 0));
        assertEquals("text from a string slot", BLUE, TestHost.pixel(image, 41, 10));
        assertEquals("wrapped text without %mph", RED, TestHost.pixel(image, 11, 40));
        assertEquals("its second line", RED, TestHost.pixel(image, 1, 50));
        assertEquals("nested script", BLUE, TestHost.pixel(image, 64, 64));
        assertEquals("triangle", 0xFFFF00FF, TestHost.pixel(image, 92, 52));
        assertEquals("line", BLUE, TestHost.pixel(image, 80, 100));
        assertEquals("invisible", WHITE, TestHost.pixel(image, 112, 112));
    }

    @Test
    public void nestedScriptsTrianglesAndLinesDrawAtTheOriginOnTheGivenGraphics() throws Exception {
        loadScripts(script(record(8, 1, 5, 5, new int[] {1, 1}),
                record(9, 2, 10, 0, join(new int[] {0, 0, 20, 0, 0, 20}, color(RED), new int[] {1})),
                record(10, 3, 0, 10, join(new int[] {0, 30, 30, 30}, color(BLUE), new int[] {1}))),
                script(block(1, 0, 0, 5, 5, BLUE)));
        // The assertions on this separate image require every record here to draw only on the
        // graphics passed to drawScript.
        Image elsewhere = TestHost.screen(80, 80);
        Image image = Image.createImage(80, 80);
        // Origin (20, 20) plus the record offsets: the nested block covers 25 to 29, the
        // triangle's offset (10, 0) puts its corners at (30, 20), (50, 20) and (30, 40), and the
        // line's offset (0, 10) puts it on row 60.
        ScriptPlayer.drawScript(image.getGraphics(), 0, 20, 20);
        assertEquals("nested script", BLUE, TestHost.pixel(image, 27, 27));
        assertEquals(WHITE, TestHost.pixel(image, 7, 7));
        assertEquals("triangle", RED, TestHost.pixel(image, 33, 23));
        assertEquals("line", BLUE, TestHost.pixel(image, 35, 60));
        assertEquals("nothing on the shared graphics", WHITE, TestHost.pixel(elsewhere, 33, 23));
        assertEquals(WHITE, TestHost.pixel(elsewhere, 35, 60));
    }

    @Test
    public void aRecordReadsBackAndWritesBackIntoOnlyItself() throws Exception {
        loadScripts(everyRecord());
        // Record 13 is the table text at (40, 0); writing it back must leave its neighbours 12 and
        // 14 unchanged.
        ScriptPlayer.findRecord(0, 13);
        assertEquals(40, ScriptPlayer.offsetX);
        assertEquals(0, ScriptPlayer.textId);
        assertEquals(-1, ScriptPlayer.stringIndex);
        ScriptPlayer.offsetX = 45;
        ScriptPlayer.stringIndex = 3;
        ScriptPlayer.writeRecord(0, 13);
        ScriptPlayer.findRecord(0, 12);
        assertEquals(20, ScriptPlayer.offsetX);
        ScriptPlayer.findRecord(0, 13);
        assertEquals(45, ScriptPlayer.offsetX);
        assertEquals(3, ScriptPlayer.stringIndex);
        ScriptPlayer.findRecord(0, 14);
        assertEquals(40, ScriptPlayer.offsetX);
        assertEquals(10, ScriptPlayer.offsetY);
        ScriptPlayer.findRecord(0, 22);
        assertFalse(ScriptPlayer.visible);
        assertEquals(110, ScriptPlayer.offsetY);
    }

    private static Image drawWrapped(int textId) throws Exception {
        loadScripts(script(wrapped(1, 0, 40, 25, textId)));
        strings();
        Image image = Image.createImage(60, 60);
        ScriptPlayer.drawScript(image.getGraphics(), 0, 0, 0);
        return image;
    }

    @Test
    public void theMphShortcutShowsTheNextString() throws Exception {
        // The shortcut swaps string 1 for string 2, "d", so row 50 stays empty; the finally block
        // turns the shortcut off for other tests.
        ImageUtil.mphShortcut = true;
        try {
            Image image = drawWrapped(1);
            assertEquals(RED, TestHost.pixel(image, 1, 40));
            assertEquals("\"d\" is one glyph", WHITE, TestHost.pixel(image, 11, 40));
            assertEquals(WHITE, TestHost.pixel(image, 1, 50));
        } finally {
            ImageUtil.mphShortcut = false;
        }
    }

    @Test
    public void debugModeBreaksWordsAnywhere() throws Exception {
        // "abcd" has no space, so by default it stays on one line and row 50 is white; debug mode
        // lets wrapping break it after "ab".
        assertEquals(WHITE, TestHost.pixel(drawWrapped(3), 1, 50));
        ScriptPlayer.setDebugMode(true);
        try {
            assertEquals(RED, TestHost.pixel(drawWrapped(3), 1, 50));
        } finally {
            ScriptPlayer.setDebugMode(false);
        }
    }

    @Test
    public void gradientsRunDownOrAcross() {
        Image image = Image.createImage(20, 20);
        // Direction 0 runs across: blue falls by 4 over 4 columns, 255 - x, so column 1 is 0xFE
        // and column 3 is 0xFC, and every row of a column has the same colour.
        ScriptPlayer.drawGradient(image.getGraphics(), 0xFF0000FF, 0xFF0000FB, 0, 0, 4, 4, 0, 4);
        assertEquals(0xFF0000FF, TestHost.pixel(image, 0, 3));
        assertEquals(0xFF0000FE, TestHost.pixel(image, 1, 0));
        assertEquals(0xFF0000FC, TestHost.pixel(image, 3, 0));
        ScriptPlayer.drawGradient(image.getGraphics(), 0xFF000000, 0xFFFFFFFF, 10, 10, 4, 4, 2, 4);
        assertEquals("other directions draw nothing", WHITE, TestHost.pixel(image, 10, 10));
        // Fills 3 x 2 pixels from (10, 10): column 12 is inside and column 13 is not.
        ScriptPlayer.drawSolidBlock(image.getGraphics(), RED, 10, 10, 3, 2);
        assertEquals(RED, TestHost.pixel(image, 12, 11));
        assertEquals(WHITE, TestHost.pixel(image, 13, 11));
    }
}
