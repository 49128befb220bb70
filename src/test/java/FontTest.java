import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 9: bitmap-font text: measured, wrapped and drawn. */
@RunWith(Emulated.class)
public class FontTest {
    private static short[] wrap(IndexedSpriteData font, String text, int width, boolean anywhere) {
        short[] lines = font.wrapText(text, width, anywhere);
        short[] copy = new short[lines[0] * 2 + 1];
        System.arraycopy(lines, 0, copy, 0, copy.length);
        return copy;
    }

    @Test
    public void aNewLineEndsTheChanceToBreakAtEarlierSpaces() {
        IndexedSpriteData font = SheetBuilder.font();
        assertArrayEquals(new short[] {2, 3, 25, 8, 40}, wrap(font, "a b\nefgh", 30, false));
        assertEquals("a b\nefgh", font.formatText("a b\nefgh", 30));
    }

    @Test
    public void aGlyphPastTheLastFrameMeasuresAsGlyph0() {
        IndexedSpriteData font = SheetBuilder.font();
        String text = "\u0002" + (char) font.getFrameCount();
        assertArrayEquals(new short[] {1, 2, 0}, wrap(font, text, 100, false));
    }

    private static final int BLUE = 0xFF0000FF;
    private static final int WHITE = 0xFFFFFFFF;

    @Test
    public void bitmapFontText() {
        IndexedSpriteData font = SheetBuilder.font();
        Image image = Image.createImage(120, 80);
        Graphics g = image.getGraphics();
        font.drawText(g, "ab", 10, 20, 0, true);
        assertEquals(BLUE, TestHost.pixel(image, 11, 20));
        assertEquals(BLUE, TestHost.pixel(image, 18, 27));
        assertEquals(WHITE, TestHost.pixel(image, 19, 20));
        assertEquals(BLUE, TestHost.pixel(image, 21, 20));
        assertEquals(WHITE, TestHost.pixel(image, 29, 20));
        font.drawText(g, "ab", 100, 40, Graphics.RIGHT, true);
        assertEquals("measured 20 wide", BLUE, TestHost.pixel(image, 81, 40));
        assertEquals(WHITE, TestHost.pixel(image, 80, 40));
        String text = "ab\ncd";
        font.drawWrappedLines(g, text, font.wrapText(text, 100, false), 10, 50, 0, -1, 0, -1);
        assertEquals(BLUE, TestHost.pixel(image, 11, 50));
        assertEquals("the second line, 10 lower", BLUE, TestHost.pixel(image, 11, 60));
        assertEquals(BLUE, TestHost.pixel(image, 21, 67));
        font.drawText(g, new StringBuffer("a b"), 40, 0, 0);
        assertEquals(BLUE, TestHost.pixel(image, 41, 0));
        assertEquals("after a space of 5", BLUE, TestHost.pixel(image, 56, 0));
        assertEquals(WHITE, TestHost.pixel(image, 55, 0));
    }

    @Test
    public void wrapsAtSpacesNewLinesAndAnywhere() {
        IndexedSpriteData font = SheetBuilder.font();
        assertArrayEquals("at a space", new short[] {2, 6, 45, 8, 20}, wrap(font, "ab cd ef", 45, false));
        assertArrayEquals("a word that overflows goes down", new short[] {2, 5, 40, 9, 40}, wrap(font, "abcd efgh", 50, false));
        assertArrayEquals("anywhere", new short[] {2, 3, 30, 6, 30}, wrap(font, "abcdef", 35, true));
        assertArrayEquals("no space, no break", new short[] {1, 6, 60}, wrap(font, "abcdef", 35, false));
        assertArrayEquals("at a newline", new short[] {2, 2, 20, 5, 20}, wrap(font, "ab\ncd", 100, false));
        assertArrayEquals("bold glyphs are one wider", new short[] {1, 4, 21}, wrap(font, "a\\^b", 100, false));
        assertEquals("ab cd \nef", font.formatText("ab cd ef", 45));
    }

    @Test
    public void paletteUnderlineAndBoldEscapes() {
        IndexedSpriteData font = SheetBuilder.font();
        Image image = Image.createImage(120, 40);
        Graphics g = image.getGraphics();
        font.drawText(g, "\\1a", 0, 0, 0, true);
        assertEquals("palette 1", 0xFFFF0000, TestHost.pixel(image, 1, 0));
        assertEquals("restored after", 0, font.getPalette());
        font.drawText(g, "\\_a\\_", 20, 0, 0, true);
        assertEquals("underlined", BLUE, TestHost.pixel(image, 20, 7));
        assertEquals(BLUE, TestHost.pixel(image, 29, 7));
        font.drawText(g, "a", 40, 0, 0, true);
        assertEquals("underline switched off", WHITE, TestHost.pixel(image, 40, 7));
        font.drawText(g, "\\^a\\^", 60, 0, 0, true);
        assertEquals("bold: drawn again one to the right", BLUE, TestHost.pixel(image, 69, 0));
        assertEquals(WHITE, TestHost.pixel(image, 70, 0));
        font.drawText(g, "\u0001\u0001a\u0001\u00ffa", 80, 20, 0, true);
        assertEquals(0xFFFF0000, TestHost.pixel(image, 81, 20));
        assertEquals("palette 255 goes back", BLUE, TestHost.pixel(image, 91, 20));
    }
}
