import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startLoadsTheResourcesAndShowsTheMenu() throws Exception
    {
        GameView game = Phone.start();

        // 画像とコースの道のり;
        assertNotNull(game.sprites[0]);
        assertNotNull(game.tileImage);
        assertNotNull(game.trackXs[0]);

        // メニューと上下の移動;
        assertEquals(GameView.SCREEN_MENU, game.screen);
        assertEquals("SELECT", game.leftCommand.getLabel());
        assertEquals("EXIT", game.rightCommand.getLabel());
        Phone.press(game, -2);
        Phone.press(game, -2);
        Phone.press(game, -1);
        assertEquals(1, game.menuIndex);
    }
}
