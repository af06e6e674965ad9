/*
 * Checks TextBox wrapping and scrolling. wrapText fills the given Vector, breaking at the pixel
 * width and at each newline. The constructor appends a hint line that setText does not. handleKey
 * moves scrollOffset by one line while the hint shows and by two without it, and stops once paint
 * has set atEnd.
 */
package game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** TextBox: wrapping and scrolling, with and without the hint frame. */
public class TextBoxTest extends GameTestBase
{
    @Test
    public void wrapsAtTheWidthAndAtNewlines() {
        // A width of three 'a' glyphs splits "aaaa" into "aaa" and "a", and the newline then
        // starts "bb".
        int w = TextBox.font.charWidth('a');
        Vector lines = new Vector();
        TextBox.wrapText("aaaa\nbb", 3 * w, TextBox.font, lines);
        assertEquals("[aaa, a, bb]", lines.toString());
        lines.removeAllElements();
        // Empty text still yields one line.
        TextBox.wrapText("", 50, TextBox.font, lines);
        assertEquals("one empty line", 1, lines.size());
        // The constructor gives three lines for "x", the last of them holding the hint.
        TextBox box = new TextBox("x", (short) 176, (short) 208);
        assertEquals(3, box.lines.size());
        assertTrue("the hint on its own line", box.lines.lastElement().toString().indexOf("按右软键返回") > 0);
        box.setText("x", (short) 176, (short) 208);
        assertEquals("no hint from setText", 1, box.lines.size());
    }

    @Test
    public void scrollsOneLineWithTheHintTwoWithout() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 30; i++) text.append("line " + i + "\n");
        TextBox box = new TextBox(text.toString(), (short) 176, (short) 208);
        javax.microedition.lcdui.Graphics g = screen.getGraphics();
        box.paint(g, 0, 0);
        assertFalse(box.atEnd);
        box.handleKey(DOWN, javax.microedition.lcdui.Canvas.DOWN);
        // FIRE also scrolls down, so DOWN then FIRE reach offset 2.
        box.handleKey(FIRE, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(2, box.scrollOffset);
        box.handleKey(RSOFT, javax.microedition.lcdui.Canvas.UP);
        assertEquals("the right soft key is not a scroll", 2, box.scrollOffset);
        box.handleKey(UP, javax.microedition.lcdui.Canvas.UP);
        assertEquals(1, box.scrollOffset);
        // atEnd is set by paint, so each pass paints before the loop checks it again.
        for (int i = 0; i < 50 && !box.atEnd; i++) {
            box.handleKey(DOWN, javax.microedition.lcdui.Canvas.DOWN);
            box.paint(g, 0, 0);
        }
        assertTrue(box.atEnd);
        int end = box.scrollOffset;
        box.handleKey(DOWN, javax.microedition.lcdui.Canvas.DOWN);
        assertEquals(end, box.scrollOffset);

        // Hiding the hint makes UP step back two lines.
        box.showHint = false;
        box.handleKey(UP, javax.microedition.lcdui.Canvas.UP);
        assertEquals(end - 2, box.scrollOffset);
    }
}
