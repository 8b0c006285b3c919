/*
 * Provides a full-screen canvas base for a game. The constructor finds a platform index from the
 * system platform property and measures the screen. run() then calls initGame() on its own thread,
 * and paint() hands drawing to drawGame(). Each key press becomes a bit mask: it is kept as held
 * state and also queued in a small ring buffer. updateKeys(), called once per frame, turns the
 * queue and the held keys into newKeys and keyEvent, with auto-repeat. If initGame() throws, the
 * screen is repainted with an error message from then on, and helpers handle lights, vibration,
 * command labels and image loading.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BaseCanvas extends FullCanvas implements Runnable
{
    // 機種判定と画面情報の取得;
    BaseCanvas(MIDlet midlet)
    {
        // keyToMask() branches on platformIndex, so it must be set before any key arrives; it is
        // -1 when no table entry matches.
        platformIndex = detectPlatform();
        // Fills screenWidth, screenHeight, originX, originY and bottomMargin for use by the
        // drawing code.
        initScreen();
    }
    
    // テキスト描画のためのフォント;
    Font smallFont = Font.getFont(
        Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font mediumFont = Font.getFont(
        Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font largeFont = Font.getFont(
        Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    // エラー表示;
    private boolean errorShown;
    /**
     * Set to the string form of the exception caught in run().
     */
    private String errorText;

    // 実行環境テーブル;
    private final String platformNames[] = { "Nokia3300", "Nokia6650", "Nokia7600" };
    /**
     * Index into platformNames of the first name found in the platform property, or -1;
     * keyToMask() gives index 2 its own digit mapping.
     */
    protected int platformIndex;

    // 画面サイズ;
    protected int screenWidth;
    /**
     * Both are measured once, from a throwaway FullCanvas in initScreen().
     */
    protected int screenHeight;
    
    // 描画原点;
    protected int originX;
    /**
     * Offsets that place a 128-pixel area on the screen; the worked values are in initScreen().
     */
    protected int originY;

    // 画面下の余白;
    protected int bottomMargin;

    // コマンド表示の更新要求;
    protected boolean commandsDirty;
    
    // 表示するコマンド;
    protected Command leftCommand;
    /**
     * Labels drawn by drawCommands(); either may be null, and that side is then left blank.
     */
    protected Command rightCommand;

    // 動作設定;
    protected boolean lightsOn = true;
    /**
     * vibrate() does nothing while this is false; lightsOn records the last value passed to
     * setLights().
     */
    protected boolean vibrationOn = true;
    
    // ゲーム実行;
    public void run()
    {
        try
        {
            // initGame() holds the whole game, so run() returns normally only when initGame()
            // returns.
            initGame();
        }
        catch(Exception err)
        {
            // エラー内容を記録し、表示し続ける;
            errorText = ""+err;
            // The loop never ends: it keeps raising errorShown and forcing a repaint, and
            // serviceRepaints() waits until paint() has drawn the error screen.
            while(true)
            {
                // 画面強制再描画;
                errorShown = true;
                repaint();
                serviceRepaints();
            }
        }        
    }

    // 画面描画;
    public void paint(Graphics g)
    {
        // エラー時はエラー表示、通常時はゲーム画面;
        if(errorShown)
        {
            // errorShown is set only in run()'s catch, so once it is true the game screen is never
            // drawn again.
            drawError(g);
        }
        else
        {
            drawGame(g);
        }       
    }
    
    // エラー表示;
    public void drawError(Graphics g)
    {
        // ぬりつぶし;
        g.setColor(0x000000);
        // Fills the canvas using getWidth() and getHeight() rather than the stored screen size,
        // then prints three fixed lines at y 4, 24 and 42.
        g.fillRect(0, 0,
            getWidth(),
            getHeight());

        // メッセージ;
        g.setColor(0xFFFFFF);
        g.drawString("ERROR.",        0, 4,  Graphics.TOP|Graphics.LEFT);
        g.drawString("PLEASE CLOSE",  0, 24, Graphics.TOP|Graphics.LEFT);
        g.drawString("JAVA[TM] APPLICATION",    0, 42, Graphics.TOP|Graphics.LEFT);
    }

    // ゲーム処理;
    void initGame() throws Exception
    {
        // オーバーライド;
    }

    // 画面描画処理;
    void drawGame(Graphics g)
    {
        // オーバーライド;
    }

    // プラットフォーム検出;
    protected int detectPlatform()
    {
        int            i;
        int            ret              = -1;
        // indexOf matches a name anywhere in the property value, and the loop stops at the first
        // table entry that matches.
        String         platformString  = System.getProperty("microedition.platform");
        
        // 機種名を番号に変換;
        for(i = 0; i < platformNames.length; i++)
        {
            if(-1 != platformString.indexOf(platformNames[i]))
            {
                ret = i;
                break;
            }
        }
        return ret;
    }

    // 画面情報取得;
    public void initScreen()
    {
        // This second FullCanvas is never shown; it exists only so its full-screen width and
        // height can be read.
        Canvas cv = new FullCanvas()
        {
            protected void paint(Graphics g)
            {
                // 描画なし;
            }
        };
        
        // 画面サイズ取得;
        screenWidth    = cv.getWidth();
        screenHeight   = cv.getHeight();
        
        // 使い捨て画面;
        cv = null;

        // GC;
        System.gc();
        
        // 描画原点を計算;
        originX    = (screenWidth  - 128)/2;
        // originX centres 128 pixels, e.g. (176-128)/2 = 24. Heights above 141 centre 141 pixels,
        // heights from 129 to 141 centre 128, and 128 or less gives 0: height 208 gives
        // (208-141)>>1 = 33 and height 140 gives 6.
        if(128 < screenHeight)
        {
            if(141 < screenHeight)
            {
                originY   = (screenHeight - 141) >> 1;
            }
            else
            {
                originY   = (screenHeight - 128) >> 1;
            }
        }
        else
        {
            originY = 0;
        }
        
        // 画面下の余白を計算;
        bottomMargin    = screenHeight - (128+originY);
        // Height left below the 128-pixel area: height 208 with originY 33 gives 208-161 = 47. It
        // is clamped to 0 on short screens.
        if(0 > bottomMargin) bottomMargin = 0;
    }

    // コマンドを設定;
    synchronized void setCommands(Command left, Command right)
    {
        // Only stores the commands and raises commandsDirty; the labels are drawn later by
        // drawCommands(), which clears the flag.
        leftCommand = left;
        rightCommand = right;

        // 再描画を要求;
        commandsDirty = true;
    }

    // コマンド表示;
    void drawCommands(Graphics g)
    {
        // 領域をぬりつぶし;
        g.setColor(0xFF0000);
        // A 13-pixel strip along the bottom of screenHeight; the labels sit on its bottom edge one
        // pixel in, the left one aligned left and the right one aligned right.
        g.fillRect(
            0, screenHeight-13,
            screenWidth, 13);

        // フォント設定;
        g.setFont(smallFont);
    
        // コマンド名を描画;
        g.setColor(0xFFFFFF);
        if(null != leftCommand)
        {
            g.drawString(
                leftCommand.getLabel(), 
                1, 
                screenHeight-1, 
                Graphics.BOTTOM | Graphics.LEFT);
        }
        if(null != rightCommand)
        {
            // 右寄せ;
            g.drawString(
                rightCommand.getLabel(),
                screenWidth-1, 
                screenHeight-1, 
                Graphics.BOTTOM | Graphics.RIGHT);
        }

        // 更新要求を解除;
        commandsDirty = false;
    }

    // キー状態;
    static int      keyState           = 0;
    /**
     * keyState is the OR of the masks of keys held now and carries across frames. updateKeys()
     * rebuilds newKeys and keyEvent on each call. All of them are static, so every instance shares
     * them.
     */
    static int      newKeys            = 0;
    static int      keyEvent           = 0;

    // キーキュー;
    private static final int   KEY_MASK          = (1<<4)-1;

    /**
     * KEY_MASK is 15, giving 16 slots, and both indices wrap with & KEY_MASK. queueHead is the
     * next slot to read and queueTail the next to write; the queue is empty when they are equal.
     */
    private static int[]       keyQueue          = new int[KEY_MASK+1];
    private static int         queueHead         = 0;
    private static int         queueTail         = 0;

    // オートリピート情報;
    private static int repeatCount        = 0;
    /**
     * lastKeyState is keyState as of the previous updateKeys() call. repeatCount counts the
     * consecutive calls in which the same non-zero state was held.
     */
    private static int lastKeyState       = 0;

    // キーを押す;
    protected synchronized void keyPressed(int keyCode)
    {
        // 押されたキーをセット;
        int mask = keyToMask(keyCode);
        // The mask is both held and queued, so a tap that is released before the next frame is
        // still delivered once from the queue.
        keyState |= mask;

        // キューにもいれる;
        pushKey(mask);
    }

    // キーを離す;
    protected synchronized void keyReleased(int keyCode)
    {
        // 離されたキーを解除;
        int mask = keyToMask(keyCode);

        // Only the held state is cleared; a press that is still queued is delivered later by
        // pollKey().
        keyState &= (~mask);
    }

    // キーコードをビットマスクに変換;
    protected synchronized int keyToMask(int keyCode)
    {
        // Fixed key codes are ORed into the mask, so several codes can share a bit, and a code
        // that matches nothing gives 0.
        int mask = 0;
        
        if(-6 == keyCode)   mask |= 0x01;
        if(-7 == keyCode)   mask |= 0x02;
        if(-5 == keyCode)   mask |= 0x04;
        if(-10 == keyCode)  mask |= 0x04;
        if(-1 == keyCode)   mask |= 0x10;
        if(-2 == keyCode)   mask |= 0x20;
        if(-3 == keyCode)   mask |= 0x40;
        if(-4 == keyCode)   mask |= 0x80;

        // Index 2 gets its own digit mapping, and every other index, -1 included, uses the else
        // branch; for example, code 52 gives 0x10 here but 0x40 below.
        if(2 == platformIndex)
        {
            // Nokia7600;
            if(52 == keyCode || 57 == keyCode) mask |= 0x10;
            // 0x120 sets both 0x100 and 0x20, so these two codes report two bits at once on this
            // platform.
            if(42 == keyCode || 35 == keyCode) mask |= 0x120;
            if(53 == keyCode)                  mask |= 0x40;
            if(48 == keyCode)                  mask |= 0x80;
        }
        else
        {
            // その他の機種;
            if(50 == keyCode) mask |= 0x10; // '2'
            if(52 == keyCode) mask |= 0x40; // '4'
            if(53 == keyCode) mask |= 0x04; // '5'
            if(54 == keyCode) mask |= 0x80; // '6'
            if(56 == keyCode) mask |= 0x20; // '8'
            if(48 == keyCode) mask |= 0x100; // '0'
            if(35 == keyCode) mask |= 0x100; // '#'
            if(42 == keyCode) mask |= 0x100; // '*'
        }            

        return mask;
    }

    // キー入力をクリア;
    void clearKeyQueue()
    {
        // 押下状態をクリア;
        keyState = 0;

        // キューを空にする;
        queueHead = queueTail;
    }

    // キューからキーを一つ取り出す;
    int pollKey()
    {
        // Returns 0 when the queue is empty, so a queued mask of 0 looks the same as no key.
        int ret = 0;
        if(queueHead != queueTail)
        {
            // The head is read, incremented and then wrapped: a head of 15 reads slot 15 and
            // becomes 16 & 15 = 0.
            ret = keyQueue[queueHead++];

            // 読み出し位置を巡回;
            queueHead &= KEY_MASK;
        }
        return ret;
    }

    // キューにキーを追加;
    void pushKey(int key)
    {
        // キュー内の個数;
        int queueLen = (queueTail-(queueHead&KEY_MASK))&KEY_MASK;

        // 空きがあれば追加;
        if(queueLen < KEY_MASK-1)
        {
            // queueLen is the number of queued entries. A key is added only while fewer than 14
            // are queued, so further presses are dropped instead of overwriting unread ones.
            keyQueue[queueTail++] = key;

            queueTail &= KEY_MASK;
        }
    }

    // キー入力の更新;
    void updateKeys(int repeatDelay, int repeatInterval)
    {
        // キューから取り出し;
        int moreKey    = pollKey();

        // 今回のキーイベント;
        keyEvent = 0;

        // 新規押下キー;
        newKeys = 0;

        // キューにキーがある場合;
        if(0 != moreKey)
        {
            // A queued press takes priority: it is delivered as both keyEvent and newKeys, one per
            // call, and the repeat count restarts.
            keyEvent    = moreKey;
            newKeys     = moreKey;

            // キーリピートをリセット;
            repeatCount = 0;
        }
        else
        {
            // 同じキーが押され続けている場合;
            if((0 != keyState) && 
                (keyState == lastKeyState))
            {
                // インターバル制御;
                repeatCount++;
                
                // An interval of 0 is treated as 1 so that the modulo below cannot divide by zero;
                // the change holds only for this call.
                if(0    == repeatInterval)
                {
                    repeatInterval = 1;
                }
                // With delay 10 and interval 4, a state held unchanged fires at repeatCount 10,
                // 14, 18 and so on, and any change to keyState resets the count.
                if((repeatCount >= repeatDelay) &&
                    (0 == (repeatCount-repeatDelay)%repeatInterval))
                {
                    // A repeat reports the whole held state, which may hold several bits, while
                    // newKeys stays 0.
                    keyEvent = keyState;
                }
            }
            else
            {
                // キーリピートをリセット;
                repeatCount = 0;
            }
        }
        
        // 次回比較用に保存;
        lastKeyState = keyState;            
    }

    // ライト操作;
    void setLights(boolean on)
    {
        lightsOn = on;

        // 端末に反映させる;
        if(lightsOn)
        {
            // Light 0 is set to level 90 when on and to 0 when off.
            DeviceControl.setLights(0, 90);
        }
        else
        {
            DeviceControl.setLights(0, 0);
        }
    }

    // バイブレーション;
    void vibrate(int milliseconds)
    {
        if(vibrationOn)
        {
            try
            {
                // Strength 100 for the given milliseconds; any exception from the device is
                // ignored.
                DeviceControl.startVibra(100, milliseconds);
            }
            catch(Exception e)
            {
                // バイブレーションに失敗;
            }
        }
    }

    // イメージ読み込み;
    Image readImage(final InputStream is, final byte[] buffer)
    {
        int     offset;
        int     length;
        Image   ret;

        try
        {
            // 格納位置と長さを読み込む;
            offset =  is.read()<<8;
            // The stream starts with two big-endian 16-bit values, offset and then length, each
            // built from two single-byte reads; for example, bytes 00 10 01 00 give offset 16 and
            // length 256.
            offset += is.read();
            length =  is.read()<<8;
            length += is.read();

            // Reads length bytes into buffer starting at index offset.
            readFully(is, buffer, offset, length);
            // This tests buffer[0] and buffer[1], which are part of the bytes just read only when
            // offset is 0.
            if((buffer[0] == (byte)0x9A) && (buffer[1] == 0x3F))
            {
                // 先頭が 0x9A 0x3F なら失敗扱い;
                ret = null;
            }
            else
            {
                // The image is decoded from bytes 0 to offset+length, so the buffer must already
                // hold valid bytes below offset.
                ret = Image.createImage(buffer, 0, offset+length);
            }
        }
        catch(Exception e)
        {
            // A stream error or a failed image decode both give null, so callers must check the
            // result.
            ret = null;
        }
        return ret;
    }

    // read fully;
    public boolean readFully(final InputStream is, final byte[] buf, final int offset, final int maxLength)
    {
        try
        {
            int r;
            int t = 0;
            do
            {
                // read Data;
                r = is.read(buf, offset+t, maxLength-t);
                // Each pass asks only for the bytes still missing, until maxLength bytes have been
                // placed from buf[offset] on or read() reports end of stream.
                t += r;
            }
            while((-1 != r) && (t < maxLength));
        }
        catch(Exception e)
        {
            // Returns false only on an exception; an early end of stream still gives true.
            return false;
        }
        return true;
    }
}
