/*
 * Boots the emulated phone once, with record stores kept in memory. It then lets tests build a
 * GameView with no game thread, press keys one frame at a time, drive a race along fixed steering
 * windows, wait for a condition, and read private fields through reflection. start calls boot
 * itself, and press and drive call step directly, so frames advance only when a test asks for
 * them.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator's default device with no window, built as its Headless
 * class builds it, and the game's screen driven one frame at a time.
 */
class Phone
{
    /**
     * Set after the first boot so later calls return at once; boot is synchronized, so tests
     * running together boot only once.
     */
    private static boolean booted;

    // エミュレータを起動;
    static synchronized void boot()
    {
        if(booted)
        {
            return;
        }
        // The context pairs a display component that draws nowhere with the J2SE display, input
        // method and font manager.
        EmulatorContext context = new EmulatorContext()
        {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent()
            {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod()
            {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay()
            {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager()
            {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name)
            {
                // Resources are read through the class of whichever MIDlet is current at that
                // moment.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url)
            {
                return false;
            }
        };
        // "--rms memory" keeps record stores in memory; initParams loads the default device
        // description.
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params,
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        booted = true;
    }

    // Rally と同じように作り、読み込みまで;
    static GameView start() throws Exception
    {
        boot();
        // Only load runs here, with no thread started, so frames come only from press, drive or
        // step.
        GameView game = new GameView(null);
        game.load();
        return game;
    }

    // キーを押して1フレーム進め、離す;
    static void press(GameView game, int keyCode)
    {
        // The key goes down before step so updateKeys sees it in that frame, and it comes up
        // afterwards so the next press starts fresh.
        game.keyPressed(keyCode);
        game.step();
        game.keyReleased(keyCode);
    }

    // 決まったフレームの間だけ右を押し、プレイヤーのゴールまで進める (rightTicks は開始と終了の組);
    // スタート後の車 traced の位置を返す;
    static String drive(GameView game, int traced, int... rightTicks)
    {
        StringBuilder trace = new StringBuilder();
        boolean held = false;
        // The loop runs at most 1200 frames, 60 seconds of game time, or until the player
        // finishes.
        for(int i = 0; (i < 1200) && (0 == game.finishTime); i++)
        {
            boolean right = false;
            for(int j = 0; j < rightTicks.length; j += 2)
            {
                // Right is held while tick lies in any half-open pair, so 80, 91 holds it for
                // ticks 80 to 90; tick stays 0 through the countdown.
                right |= (game.tick >= rightTicks[j]) && (game.tick < rightTicks[j+1]);
            }
            // Key events are sent only on a change, so a held key repeats as it would in play.
            if(right != held)
            {
                if(right)
                {
                    game.keyPressed(-4);
                }
                else
                {
                    game.keyReleased(-4);
                }
                held = right;
            }
            game.step();
            if(0 == game.countdown)
            {
                // Positions are traced only after the countdown, as "x,y " pairs of the raw fixed
                // values.
                trace.append(game.racers[traced].posX+","+game.racers[traced].posY+" ");
            }
        }
        // Releasing at the end leaves no key held for the next step.
        game.keyReleased(-4);
        return trace.toString();
    }

    // 条件が成り立つまで待つ (5秒まで);
    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void await(Condition condition) throws Exception
    {
        // Up to 500 checks 10 ms apart, about five seconds plus the time the checks themselves
        // take, before failing.
        for(int i = 0; !condition.holds(); i++)
        {
            if(500 == i)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    // Rally が作った画面;
    static Object view(Object rally) throws Exception
    {
        // Rally keeps its view in a field named game.
        Field f = rally.getClass().getDeclaredField("game");
        f.setAccessible(true);
        return f.get(rally);
    }

    // 非公開の int の値;
    static int field(Object o, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }
}
