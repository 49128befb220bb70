import static org.junit.Assert.*;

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
}
