/*
 * Drives a started game through key presses alone: into setup, changing slide, steer, engine and
 * CPU, then back and into a race. It then checks that the player's car carries the chosen settings
 * and that the game keeps the difficulty;
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SetupTest
{
    @Test
    public void settingsChangedWithKeysReachTheNextRace() throws Exception
    {
        GameView game = Phone.start();
        int[] keys = {
            -2, -2, -2, -5,         // SETUP
            -4,                     // SLIDE 1
            -2, -4, -4, -4,         // STEER 2, held at the top
            -2, -4, -4, -3,         // ENGINE 1
            -2, -4, -4,             // CPU 2
            -7, -1, -1, -1, -5      // back, RACE
        };
        for(int i = 0; i < keys.length; i++)
        {
            Phone.press(game, keys[i]);
        }
        assertEquals(GameView.SCREEN_RACE, game.screen);

        int[] settings = new int[3];
        game.racers[0].exportSettings(settings);
        // The exported order follows the setup rows, so SLIDE 1, STEER 2, ENGINE 1 give {1, 2, 1};
        assertArrayEquals(new int[] { 1, 2, 1 }, settings);
        // The CPU choice lands in the game's difficulty rather than in the car's settings;
        assertEquals(2, game.difficulty);
    }
}
