import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void helpIsReadWrappedAndScrolls() throws Exception
    {
        GameView game = Phone.start();
        // Four downs move from RACE (row 0) to HELP (row 4).
        for(int i = 0; i < 4; i++)
        {
            Phone.press(game, -2);
        }
        Phone.press(game, -5);
        assertEquals(GameView.SCREEN_HELP, game.screen);

        // The comment line is gone and every line fits beside the 6-pixel scroll bar;
        String[] lines = lines(game.helpText);
        assertEquals("RALLY", lines[0]);
        assertTrue(lines.length > 8);
        for(int i = 0; i < lines.length; i++)
        {
            // 122 is the 128-pixel width minus the 6-pixel scroll bar.
            assertTrue(lines[i], game.smallFont.stringWidth(lines[i]) <= 122);
        }

        // Down scrolls, up comes back, and the right soft key releases the text;
        Phone.press(game, -2);
        assertTrue(0 < Phone.field(game.helpText, "scrollPos"));
        Phone.press(game, -1);
        assertEquals(0, Phone.field(game.helpText, "scrollPos"));
        // Key -7 sends the back bit 0x02.
        Phone.press(game, -7);
        assertEquals(GameView.SCREEN_MENU, game.screen);
        assertNull(game.helpText);
    }

    @Test
    public void commentsAreStrippedAndLinesWrapAtTheWidth() throws Exception
    {
        Phone.boot();
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The text is 60 pixels wide with no scroll bar.
        String[] lines = lines(new ScrollingText("text", font, 60, 100, 0));

        // The comment line and the end-of-line comment go;
        assertEquals("keep this", lines[0]);

        // Words wrap at the width, and a word longer than a line is split;
        String words = "";
        int i = 1;
        // The long word is the first line that starts with "A".
        for(; !lines[i].startsWith("A"); i++)
        {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
            words += lines[i];
        }
        // More than one line of short words shows that wrapping happened.
        assertTrue(i > 2);
        assertEquals("short words wrap at the width", words);
        assertTrue(lines.length - i > 1);
        String word = "";
        for(; i < lines.length; i++)
        {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
            word += lines[i];
        }
        assertEquals("Averyveryveryverylongword", word);
    }

    // The wrapped lines of a text;
    private static String[] lines(ScrollingText text) throws Exception
    {
        Field f = ScrollingText.class.getDeclaredField("line");
        f.setAccessible(true);
        String[] lines = new String[Phone.field(text, "lineCount")];
        // Only the first lineCount entries are lines.
        System.arraycopy((String[])f.get(text), 0, lines, 0, lines.length);
        return lines;
    }
}
