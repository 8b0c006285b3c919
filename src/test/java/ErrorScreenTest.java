import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ErrorScreenTest
{
    @Test
    public void unreadableImagesEndInTheErrorScreen() throws Exception
    {
        Phone.boot();

        // The game's classes load again from a loader in which the packed images can't be read;
        URL classes = GameView.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader())
        {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                // Classes with a dot in their name come from the parent loader, but the game's own
                // classes are defined again here so that they read resources through this loader.
                if(0 <= name.indexOf('.'))
                {
                    return super.loadClass(name, resolve);
                }
                Class<?> c = findLoadedClass(name);
                return (null != c) ? c : findClass(name);
            }

            public URL getResource(String name)
            {
                // A null URL makes getResourceAsStream("img") return null.
                return "img".equals(name) ? null : super.getResource(name);
            }
        };

        // Rally creates the view and starts its thread;
        Object game = Phone.view(loader.loadClass("Rally").getDeclaredConstructor().newInstance());

        // The screen turns black down to the soft-key bar once initGame has failed;
        Image screen = Image.createImage(176, 220);
        int[] pixel = new int[1];
        Phone.await(() -> {
            game.getClass().getMethod("paint", Graphics.class).invoke(game, screen.getGraphics());
            // This reads the pixel at (1, 219), the bottom row of the 176 by 220 screen.
            screen.getRGB(pixel, 0, 1, 1, 219, 1, 1);
            return 0 == (pixel[0] & 0xFFFFFF);
        });
    }
}
