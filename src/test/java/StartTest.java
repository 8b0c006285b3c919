/*
 * Boots the emulated phone and starts the Rally MIDlet, waiting for its thread to load sprites and
 * track data and show the menu. It then checks that a down key moves the menu index and that the
 * right soft key ends the MIDlet;
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest
{
    @Test
    public void rallyShowsTheMenuAndExitEndsTheMIDlet() throws Exception
    {
        Phone.boot();
        Rally rally = new Rally();
        rally.startApp();
        final GameView game = (GameView)Phone.view(rally);

        // Its thread loads the resources and shows the menu;
        Phone.await(() -> null != game.leftCommand);
        assertNotNull(game.sprites[0]);
        assertNotNull(game.trackXs[0]);
        assertEquals(GameView.SCREEN_MENU, game.screen);
        assertEquals("EXIT", game.rightCommand.getLabel());

        // Down moves in it;
        game.keyPressed(-2);
        game.keyReleased(-2);
        // Waits, since the key may be handled after keyReleased returns;
        Phone.await(() -> 0 != game.menuIndex);
        assertEquals(1, game.menuIndex);

        // EXIT ends the MIDlet;
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        // The flag is read through reflection, as it is not reachable from here;
        destroyed.setAccessible(true);
        game.keyPressed(-7);
        game.keyReleased(-7);
        Phone.await(() -> destroyed.getBoolean(rally));
    }
}
