/*
 * The constructor starts the game canvas's run() on its own thread, and startApp() puts that
 * canvas on the display; exit() ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Rally extends MIDlet
{
    private GameView game = new GameView(this);
    
    // 処理中断;
    public void pauseApp()
    {
    }
    
    // 破棄;
    public void destroyApp(boolean unconditional)
    {
    }
    
    // 開始;
    public void startApp()
    {
        Display.getDisplay(this).setCurrent(game);
    }
    
    // ゲームスレッドを開始;
    public Rally()
    {
        new Thread(game).start();
    }

    // 終了;
    public void exit()
    {
        destroyApp(false);
        this.notifyDestroyed();
    }    
}
