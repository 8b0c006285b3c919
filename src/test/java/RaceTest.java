import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest
{
    @Test
    public void aRaceFromTheMenuEndsWithThePlaces() throws Exception
    {
        GameView game = Phone.start();
        // Select on row 0 starts a RACE.
        Phone.press(game, -5);
        assertEquals(GameView.SCREEN_RACE, game.screen);

        // The player steers right through the two corners, and finishes first;
        Phone.drive(game, 0, 80, 91, 116, 127);
        assertTrue(game.racers[0].isFinished());
        assertEquals(0, game.racers[0].getFinishedBefore());
        // drive stops on the frame the player finishes.
        assertEquals(game.finishTime, game.tick);

        // The CPU cars drive on to the finish line and take the other places;
        for(int i = 0; (i < 200) && (0 == game.racerStates[1]*game.racerStates[2]); i++)
        {
            game.step();
        }
        assertArrayEquals(new int[] { 2, 2, 2 }, game.racerStates);
        // The other places have 1 and 2 cars before them, which sum to 3.
        assertEquals(3, game.racers[1].getFinishedBefore() + game.racers[2].getFinishedBefore());

        // Select goes back to the menu;
        Phone.press(game, -5);
        assertEquals(GameView.SCREEN_MENU, game.screen);
    }

    // A CPU car 100 pixels from its first waypoint, at the given heading;
    private static int cpuHeadingAfterOneFrame(int heading, int dx, int dy) throws Exception
    {
        GameView game = Phone.start();
        game.startRace(GameView.MODE_RACE);
        Car cpu = game.racers[1];
        // Positions are in 1/256 of a pixel.
        cpu.posX = (Phone.field(cpu, "waypointX") - dx) << 8;
        cpu.posY = (Phone.field(cpu, "waypointY") - dy) << 8;
        java.lang.reflect.Field f = Car.class.getDeclaredField("heading");
        f.setAccessible(true);
        f.setInt(cpu, heading);
        cpu.update();
        return f.getInt(cpu);
    }

    @Test
    public void aCpuCarTurnsOneStepAcrossHeadingZero() throws Exception
    {
        // The waypoint straight up is 192: from 20 the short way is left, through 0;
        assertEquals(12, cpuHeadingAfterOneFrame(20, 0, -100));
        // The waypoint to the right is 0: from 192 the short way is right, through 255;
        assertEquals(200, cpuHeadingAfterOneFrame(192, 100, 0));
    }

    // A car on the test course m9, driving straight up its corridor without a key;
    private static Car carOnTestCourse() throws Exception
    {
        GameView game = Phone.start();
        game.map.load(9, game.tileImage);
        game.map.readHeader();
        game.map.close();
        Car car = game.racers[0];
        car.init(0, 0);
        car.applySettings(new int[3]);
        car.placeAtStart(0);
        // Nothing counts down here, so the car is released by hand.
        car.parked = false;
        return car;
    }

    @Test
    public void aWallStopsACar() throws Exception
    {
        Car car = carOnTestCourse();
        int top = car.posY;
        for(int i = 0; i < 300; i++)
        {
            car.update();
            top = Math.min(top, car.posY);
        }
        // It reaches the wall row 0 and never enters it;
        assertTrue(top >> 8 < 24);
        assertTrue(top >> 8 >= 16);
        assertEquals(0, car.speed);
    }

    @Test
    public void theBoostPadRaisesTheSpeedCap() throws Exception
    {
        // Settings {0, 0, 0} cap the speed at 2048 / 256 = 8 pixels a frame;
        Car car = carOnTestCourse();
        int fastest = 0;
        // Up to y 128 the speed never exceeds the cap, and the pad lies above that.
        while(car.posY >> 8 > 16*8)
        {
            car.update();
            assertTrue(car.speed <= 8);
        }
        for(int i = 0; i < 20; i++)
        {
            car.update();
            fastest = Math.max(fastest, car.speed);
        }
        assertTrue(fastest > 8);
    }

    @Test
    public void settingsOneOneZeroGiveTheValuesInTheComment() throws Exception
    {
        Car car = carOnTestCourse();
        car.applySettings(new int[] { 1, 1, 0 });
        assertEquals(2080, Phone.field(car, "basePower"));
        assertEquals(30, Phone.field(car, "baseRegen"));
        assertEquals(2704, Phone.field(car, "boostMaxStamina"));
        assertEquals(39, Phone.field(car, "boostRegen"));
    }
}
