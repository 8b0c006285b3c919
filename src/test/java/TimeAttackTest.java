import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeAttackTest
{
    @Test
    public void aFinishedRunBecomesTheGhostAndTheReplay() throws Exception
    {
        GameView game = Phone.start();

        // The first time attack has no other car, and its finished run becomes the best run;
        Phone.press(game, -2);
        Phone.press(game, -5);
        assertEquals(GameView.MODE_TIME_ATTACK, game.mode);
        assertFalse(game.racers[1].active);
        String best = Phone.drive(game, 0, 80, 91, 116, 127);
        assertTrue(0 < game.finishTime);
        assertEquals(game.finishTime, game.bestTime);

        // In the next one the player only runs into the wall, and the ghost drives the best run;
        Phone.press(game, -5);
        Phone.press(game, -5);
        assertEquals(2, game.racers[1].kind);
        String ghost = Phone.drive(game, 1);
        // The ghost run does not finish and may run longer, so only its start is compared.
        assertEquals(best, ghost.substring(0, best.length()));
        assertEquals(0, game.finishTime);

        // The replay drives it again and finishes on the best run's tick;
        Phone.press(game, -7);
        Phone.press(game, -2);
        Phone.press(game, -5);
        assertEquals(GameView.MODE_REPLAY, game.mode);
        String replay = Phone.drive(game, 0);
        assertEquals(best, replay);
        assertEquals(game.bestTime, game.finishTime);
    }

    @Test
    public void aReplayThatNeverFinishesDrivesOnPastItsLog() throws Exception
    {
        // A log with no input drives into the wall and never reaches the finish;
        GameView game = Phone.start();
        game.startRace(GameView.MODE_RACE);
        Car car = game.racers[0];
        car.init(3, 0);
        // 1000 zero bytes give a log with no input on any frame.
        car.loadInputs(new byte[1000]);
        car.applySettings(new int[3]);
        car.placeAtStart(0);
        car.parked = false;
        // One update past the log's length shows that update keeps running once the log is used
        // up.
        for(int i = 0; i < 1001; i++)
        {
            car.update();
        }
        assertFalse(car.isFinished());
        assertEquals(1001, car.frame);
    }
}
