/*
 * Checks two sheets of the running game: how mirror flags change a sprite's rectangle and its
 * screen bounds, and how text is broken into lines; each test starts the game first so that
 * Game.sheets is loaded.
 */
import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.*;

public class ControllerTest {
    @Test
    public void rectsAndBoundsMirrorWithTheFlags() {
        GameStartTest.startGame();
        // Sheet 9, animation 1: the dialog marker, a box at x 5..45, y 8..48 of its anchor
        Controller sheet = Game.sheets[9];
        int[] out = new int[4];
        sheet.getRect(1, 0, 0, out, 0);
        assertArrayEquals(new int[] {5, 8, 40, 40}, out);
        // Flag 1 mirrors x about the anchor: the left edge becomes -(5 + 40) = -45.
        sheet.getRect(1, 0, 0, out, 1);
        assertArrayEquals(new int[] {-45, 8, 40, 40}, out);
        // Flag 2 mirrors y the same way: -(8 + 40) = -48.
        sheet.getRect(1, 0, 0, out, 2);
        assertArrayEquals(new int[] {5, -48, 40, 40}, out);
        // Bounds are left, top, right, bottom: 100 + 5, 200 + 8, 105 + 40, 208 + 40.
        sheet.getBounds(out, 1, 0, 100, 200, 0);
        assertArrayEquals(new int[] {105, 208, 145, 248}, out);
        sheet.getBounds(out, 1, 0, 100, 200, 1);
        assertArrayEquals(new int[] {55, 208, 95, 248}, out);
    }

    @Test
    public void textWrapsAtSpacesAndEscapesTakeNoWidth() {
        GameStartTest.startGame();
        Controller font = Game.sheets[6];
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = f.stringWidth("aaa bbb");
        // lines[0] holds the line count; "ccc" starts at index 8, which lines[2] records.
        short[] lines = font.measureText("aaa bbb ccc ddd", width, 0);
        assertEquals(2, lines[0]);
        assertEquals(8, lines[2]);
        // The escape is two characters, a backslash and a 1.
        assertEquals(2, font.measureText("\\1aaa bbb ccc ddd", width, 0)[0]);
        // A word wider than the line is cut
        lines = font.measureText("aaaaaaa", f.stringWidth("aaa"), 0);
        assertEquals(3, lines[0]);
        assertEquals(3, lines[2]);
    }
}
