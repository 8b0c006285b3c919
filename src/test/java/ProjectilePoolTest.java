/*
 * Spawns effects past the pool's capacity and then ages them, counting live slots through the
 * private type array.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class ProjectilePoolTest
{
    @Test
    public void anEleventhEffectIsDroppedAndEffectsEndAfterEightFrames() throws Exception
    {
        ProjectilePool.clearAll();
        for(int i = 0; i < 11; i++)
        {
            ProjectilePool.spawn(i % 4, i, 0);
        }
        // Eleven spawns leave ten live, so the pool holds ten and the extra spawn is dropped.
        assertEquals(10, live());

        for(int i = 0; i < 7; i++)
        {
            ProjectilePool.ageAll();
        }
        assertEquals(10, live());
        // The effects survive seven ageAll calls, and all of them go on the eighth.
        ProjectilePool.ageAll();
        assertEquals(0, live());
    }

    // Slots whose type is not the free mark 65535;
    private static int live() throws Exception
    {
        Field f = ProjectilePool.class.getDeclaredField("type");
        f.setAccessible(true);
        int count = 0;
        for(int t : (int[])f.get(null))
        {
            count += (65535 != t) ? 1 : 0;
        }
        return count;
    }
}
