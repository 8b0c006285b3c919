/*
 * Checks, on a GameView from Phone.start, how updateKeys repeats a held key and how the key queue
 * keeps the order of entries and caps their number.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyQueueTest
{
    @Test
    public void aHeldKeyRepeatsAfterTheDelayAtTheInterval() throws Exception
    {
        GameView game = Phone.start();
        game.keyPressed(-1);
        String fired = "";
        for(int frame = 1; frame <= 20; frame++)
        {
            // With delay 10 and interval 4, one held key fires on the press frame and then every 4
            // frames after the first 10.
            game.updateKeys(10, 4);
            if(0 != BaseCanvas.keyEvent)
            {
                fired += " "+frame;
            }
        }
        // The press itself, then repeat counts 10, 14 and 18;
        assertEquals(" 1 11 15 19", fired);
        game.keyReleased(-1);
        game.updateKeys(10, 4);
        assertEquals(0, BaseCanvas.keyEvent);
    }

    @Test
    public void theQueueKeepsOrderAndHoldsFourteenKeys() throws Exception
    {
        GameView game = Phone.start();
        game.keyPressed(-1);
        game.keyPressed(-2);
        // Key -1 queues 0x10 and key -2 queues 0x20; they are polled in press order, and 0 comes
        // back when the queue is empty.
        assertEquals(0x10, game.pollKey());
        assertEquals(0x20, game.pollKey());
        assertEquals(0, game.pollKey());

        for(int i = 0; i < 20; i++)
        {
            game.pushKey(0x04);
        }
        int count = 0;
        while(0 != game.pollKey())
        {
            count++;
        }
        // Twenty pushes leave only 14 entries to poll.
        assertEquals(14, count);
    }
}
