/*
 * Toggles the light and vibration rows from the menu with key presses.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void lightAndVibraToggleFromTheMenu() throws Exception
    {
        GameView game = Phone.start();
        assertTrue(game.lightsOn);
        // Two presses of -1 go up from row 0 through 6 to 5, LIGHT; a later -2 reaches 6, VIBRA.
        Phone.press(game, -1);
        Phone.press(game, -1);
        Phone.press(game, -5);
        assertFalse(game.lightsOn);
        Phone.press(game, -5);
        assertTrue(game.lightsOn);

        Phone.press(game, -2);
        Phone.press(game, -5);
        assertFalse(game.vibrationOn);
        assertTrue(game.lightsOn);
    }
}
