/*
 * Drives a small racing game. load reads a tile image and one sprite sheet from a single packed
 * resource, plus each course's waypoints, and then initGame loops forever, calling step and a
 * blocking repaint. The screen field picks both the per-frame handler (menu, setup, help or race)
 * and what drawGame paints, and showMenu, startRace and the menu cases change it together with the
 * soft-key commands. A race counts down 60 frames, then each frame updates the active cars and the
 * effect pool and records finishes. In time attack, a faster finish stores the player's input
 * record and settings, which later drive a replay car or a ghost.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game screen: it loads the images and courses, runs one frame every 50 ms and draws the
 * current screen in the 128-pixel block.
 */
public class GameView extends BaseCanvas
{
    // コースの数;
    static final int COURSE_COUNT = 1;

    // 画面の種類;
    static final int SCREEN_MENU = 0;
    static final int SCREEN_RACE = 1;
    static final int SCREEN_SETUP = 2;
    static final int SCREEN_HELP = 3;

    // レースの種類;
    static final int MODE_RACE = 0;
    static final int MODE_TIME_ATTACK = 1;
    static final int MODE_REPLAY = 2;

    // メニューの行;
    static final String[] MENU_LINES = { "RACE", "TIME ATTACK", "REPLAY", "SETUP", "HELP", "LIGHT", "VIBRA" };

    // 設定の行 (車の設定3つと CPU の強さ);
    static final String[] SETUP_LINES = { "SLIDE", "STEER", "ENGINE", "CPU" };

    // 円周256分割のサイン (4096倍);
    private static final int[] SINE = new int[256];
    static
    {
        for(int i = 0; i < 256; i++)
        {
            // Entry i is sin(i·2π/256) times 4096, rounded half up by floor(x+0.5), so SINE[64] is
            // 4096 and SINE[192] is -4096; cosines are read 64 entries ahead.
            SINE[i] = (int)Math.floor(Math.sin(i*Math.PI/128)*4096+0.5);
        }
    }

    // Nokia の回転 (0, 90, 180, 270 反時計回り) と左右反転 (8192) に対応する変換;
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    // 終了に使う MIDlet;
    private Rally midlet;

    // コース;
    TileMap map = new TileMap();

    // 車;
    Car[] racers = new Car[3];
    /**
     * One state per car. stepRace records a finish only while the entry is 0, and startRace resets
     * every entry to 0.
     */
    int[] racerStates = new int[3];

    // CPU の強さ (0..2);
    int difficulty;

    // 画面が追う車;
    int playerIndex;

    // レースの経過フレーム;
    int tick;

    // カメラを車の位置へすぐ合わせる;
    boolean cameraReset;

    // コースごとの道のりの点;
    short[][] trackXs = new short[COURSE_COUNT][];
    /**
     * Waypoint coordinates per course, filled by load through map.loadTrackPoints; load fails if a
     * course's x array is still null afterwards.
     */
    short[][] trackYs = new short[COURSE_COUNT][];
    /**
     * startRace loads this course; it starts at 0 and nothing in this class changes it.
     */
    int trackIndex;

    // 画像;
    Image[] sprites = new Image[1];
    /**
     * load sets the car image to the same Image object as the sprite sheet.
     */
    Image[] carImages = new Image[1];
    Image tileImage;

    // 描画範囲;
    private int clipX;
    /**
     * setClipArea stores these and every drawSprite call applies them, so one area bounds all
     * following sprite draws until it is set again.
     */
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    // 表示中の画面;
    int screen = SCREEN_MENU;

    // メニューの選択行;
    int menuIndex;

    // ヘルプの文章 (表示中のみ);
    ScrollingText helpText;

    // 設定の選択行;
    int setupRow;

    // プレイヤーの車の設定;
    int[] carSettings = new int[3];

    // レースの種類;
    int mode;

    // ベストランの入力、設定とタイム (0 はなし);
    byte[] bestInputs = new byte[1000];
    int[] bestSettings = new int[3];
    /**
     * Frames of the best time-attack finish, with 0 meaning none yet; it enables REPLAY and the
     * ghost car.
     */
    int bestTime;

    // スタートまでのフレーム (0 で走行中);
    int countdown;

    // プレイヤーがゴールしたフレーム (0 は走行中);
    int finishTime;

    // コマンド;
    private final Command selectCommand = new Command("SELECT", Command.OK, 1);
    /**
     * SELECT and EXIT go with the menu, BACK with the other screens, and OK is added once the
     * player finishes a race.
     */
    private final Command exitCommand = new Command("EXIT", Command.EXIT, 1);
    private final Command okCommand = new Command("OK", Command.OK, 1);
    private final Command backCommand = new Command("BACK", Command.BACK, 1);

    // 車を作る;
    GameView(Rally midlet)
    {
        super(midlet);
        this.midlet = midlet;

        // 車はコースと車の配列を参照するので最後に作る;
        for(int i = 0; i < racers.length; i++)
        {
            racers[i] = new Car(this);
        }
    }

    // 読み込みの後、1フレームずつ進める;
    void initGame() throws Exception
    {
        // load runs once before the loop; an exception from it or from a frame leaves initGame and
        // ends the loop.
        load();
        while(true)
        {
            long start = System.currentTimeMillis();

            // 1フレーム分の処理と描画;
            step();
            repaint();
            // serviceRepaints blocks until the queued paint has run, so the measured time includes
            // drawing and frames never overlap.
            serviceRepaints();

            // 50ms ごと;
            long wait = 50 - (System.currentTimeMillis() - start);
            // The sleep fills out the 50 ms: a frame that took 30 ms sleeps 20, while one that
            // took 50 ms or more goes straight on with no catching up.
            if(0 < wait)
            {
                Thread.sleep(wait);
            }
        }
    }

    // 画像とコースを読み込み、メニューを表示;
    void load() throws Exception
    {
        // 画像をまとめたリソースから順に読む;
        InputStream is = getClass().getResourceAsStream("img");
        // Both images come one after another from the same stream, so the tile image must be read
        // first; the buffer is shared by both readImage calls.
        byte[] buffer = new byte[4096];
        tileImage = readImage(is, buffer);
        sprites[0] = readImage(is, buffer);
        carImages[0] = sprites[0];
        // Both results are checked only after both reads; if either is null, loading stops with
        // the message "img".
        if((null == tileImage) || (null == sprites[0]))
        {
            throw new Exception("img");
        }
        is.close();

        // コースの道のり;
        int[] tilesWH = new int[2];
        // tilesWH is passed to every loadTrackPoints call but is not read here.
        for(int i = 0; i < COURSE_COUNT; i++)
        {
            map.loadTrackPoints(i, trackXs, trackYs, tilesWH);
            if(null == trackXs[i])
            {
                // The message names the course, such as "m0".
                throw new Exception("m"+i);
            }
        }

        showMenu();
    }

    // 1フレーム;
    void step()
    {
        // キー入力;
        updateKeys(10, 4);

        // 画面ごとの処理;
        switch(screen)
        {
        // updateKeys ran with delay 10 and interval 4, so in these handlers keyEvent fires for a
        // held key in frames 1, 11, 15, 19 and so on, while actions test newKeys; a screen value
        // with no case does nothing.
        case SCREEN_MENU:
            stepMenu();
            break;
        case SCREEN_RACE:
            stepRace();
            break;
        case SCREEN_SETUP:
            stepSetup();
            break;
        case SCREEN_HELP:
            stepHelp();
            break;
        }
    }

    // 上下キーで行を移る;
    int moveRow(int row, int count)
    {
        // Bit 0x10 steps back a row. Adding count - 1 instead of subtracting 1 keeps the value
        // non-negative, so row 0 of 7 becomes 6.
        if(0 != (keyEvent & 0x10))
        {
            row = (row + count - 1) % count;
        }
        // Bit 0x20 steps forward and wraps, so row 6 of 7 becomes 0; when both bits are set the
        // two moves cancel.
        if(0 != (keyEvent & 0x20))
        {
            row = (row + 1) % count;
        }
        return row;
    }

    // メニューへ;
    void showMenu()
    {
        screen = SCREEN_MENU;
        setCommands(selectCommand, exitCommand);
    }

    // メニューの操作;
    void stepMenu()
    {
        // 終了;
        if(0 != (newKeys & 0x02))
        {
            // Bit 0x02 ends the menu here through midlet.exit, and the return skips the row
            // handling.
            midlet.exit();
            return;
        }

        // 上下で行を選ぶ;
        menuIndex = moveRow(menuIndex, MENU_LINES.length);

        // 選んだ行へ;
        if(0 != (newKeys & 0x05))
        {
            // Either bit of 0x05 selects. menuIndex follows the order of MENU_LINES, so a change
            // to that array must be matched in these cases.
            switch(menuIndex)
            {
            case 0:
                startRace(MODE_RACE);
                break;
            case 1:
                startRace(MODE_TIME_ATTACK);
                break;
            case 2:
                // REPLAY does nothing until a time attack has set bestTime.
                if(0 != bestTime)
                {
                    startRace(MODE_REPLAY);
                }
                break;
            case 3:
                screen = SCREEN_SETUP;
                setCommands(null, backCommand);
                break;
            case 4:
                // The text is built each time HELP opens and is released when it closes; HelpTest
                // expects its lines to stay within 122 of the 128 pixels, beside a 6-pixel scroll
                // bar.
                helpText = new ScrollingText("help", smallFont, 128, 128, 6);
                screen = SCREEN_HELP;
                setCommands(null, backCommand);
                break;
            case 5:
                setLights(!lightsOn);
                break;
            case 6:
                // Only the flag flips here, while the light goes through setLights.
                vibrationOn = !vibrationOn;
                break;
            }
        }
    }

    // 設定の操作;
    void stepSetup()
    {
        // メニューへ戻る;
        if(0 != (newKeys & 0x02))
        {
            showMenu();
            return;
        }

        // 上下で行を選び、左右で値を 0..2 の中で変える;
        setupRow = moveRow(setupRow, SETUP_LINES.length);
        // The value is clamped, not wrapped: left at 0 or right at 2 leaves it unchanged.
        int value = setupValue(setupRow);
        if((0 != (keyEvent & 0x40)) && (0 < value))
        {
            value--;
        }
        if((0 != (keyEvent & 0x80)) && (2 > value))
        {
            value++;
        }
        // Row 3 is the CPU strength and rows 0 to 2 index carSettings; the value is written back
        // every frame, whether or not it changed.
        if(3 == setupRow)
        {
            difficulty = value;
        }
        else
        {
            carSettings[setupRow] = value;
        }
    }

    // ヘルプの操作;
    void stepHelp()
    {
        // メニューへ戻り、文章を開放;
        if(0 != (newKeys & 0x02))
        {
            // showMenu runs before helpText is cleared, so drawGame no longer takes the help
            // branch that would draw a null text.
            showMenu();
            helpText.release();
            helpText = null;
            return;
        }

        // 上下でスクロール;
        helpText.handleKey(keyEvent);
    }

    // 設定の値;
    int setupValue(int row)
    {
        // Row 3 reads difficulty and the other rows read carSettings, the same split that
        // stepSetup writes.
        return (3 == row) ? difficulty : carSettings[row];
    }

    // レースの準備;
    void startRace(int mode)
    {
        this.mode = mode;

        // コースを読み込む;
        map.load(trackIndex, tileImage);
        // The map is loaded, its header read and the map closed, in that order, and leftover
        // effects from the last race are cleared.
        map.readHeader();
        map.close();
        ProjectilePool.clearAll();

        // 車を並べる;
        for(int i = 0; i < racers.length; i++)
        {
            // Every car is switched off first, so a car this mode does not init, such as cars 1
            // and 2 in a time attack with no best run, stays inactive and is neither updated nor
            // drawn.
            racers[i].active = false;
            racerStates[i] = 0;
        }
        playerIndex = 0;
        if(MODE_REPLAY == mode)
        {
            // ベストランの再生;
            racers[0].init(3, 0);
            // Kind 3 replays the stored inputs with the stored settings rather than the current
            // carSettings.
            racers[0].loadInputs(bestInputs);
            racers[0].applySettings(bestSettings);
        }
        else
        {
            racers[0].init(0, 0);
            racers[0].applySettings(carSettings);
        }
        // The player takes start slot 0 in every mode, and a ghost shares that slot.
        racers[0].placeAtStart(0);
        if(MODE_RACE == mode)
        {
            // CPU 2台;
            for(int i = 1; i < racers.length; i++)
            {
                // CPU car i takes kind 1 and start slot i.
                racers[i].init(1, i);
                racers[i].placeAtStart(i);
            }
        }
        else if((MODE_TIME_ATTACK == mode) && (0 != bestTime))
        {
            // ベストランのゴースト;
            racers[1].init(2, 1);
            racers[1].loadInputs(bestInputs);
            racers[1].applySettings(bestSettings);
            racers[1].placeAtStart(0);
        }

        // カウントダウンから;
        tick = 0;
        cameraReset = true;
        // Sixty frames is 3 seconds at 50 ms a frame, which drawRace shows as 3, 2 and 1.
        countdown = 60;
        finishTime = 0;
        screen = SCREEN_RACE;
        setCommands(null, backCommand);
    }

    // レースの1フレーム;
    void stepRace()
    {
        // メニューへ戻る;
        if((0 != (newKeys & 0x02)) || ((0 != finishTime) && (0 != (newKeys & 0x05))))
        {
            // Back leaves at any time; select leaves only after the player has finished, because
            // finishTime is still 0 before that.
            showMenu();
            return;
        }

        // カウントダウン中は車を動かさない;
        if(0 < countdown)
        {
            // During the countdown the camera follows the player, but no car moves and tick stays
            // 0.
            racers[playerIndex].updateCamera();
            countdown--;
            if(0 == countdown)
            {
                // スタート;
                for(int i = 0; i < racers.length; i++)
                {
                    // On the frame the countdown reaches 0, every car whose kind is not 1 is
                    // unparked; kind 1 cars keep their parked flag as it is.
                    if(1 != racers[i].kind)
                    {
                        racers[i].parked = false;
                    }
                }
            }
            return;
        }

        // 車とエフェクトを進める;
        tick++;
        for(int i = 0; i < racers.length; i++)
        {
            if(racers[i].active)
            {
                racers[i].update();
            }
        }
        // Effects age once per frame, after the cars have moved.
        ProjectilePool.ageAll();

        // ゴールした車を記録;
        for(int i = 0; i < racers.length; i++)
        {
            // The racerStates check keeps a car from being recorded twice, and only the player's
            // finish sets finishTime and the commands.
            if(racers[i].active && racers[i].isFinished() && (0 == racerStates[i]))
            {
                racers[i].markFinished(i, racers[i].getFinishedBefore());
                if(i == playerIndex)
                {
                    finishTime = tick;
                    setCommands(okCommand, backCommand);

                    // 入力の記録内でゴールし、初めてか速ければベストラン;
                    if((MODE_TIME_ATTACK == mode) && (finishTime <= bestInputs.length)
                        && ((0 == bestTime) || (finishTime < bestTime)))
                    {
                        // This is reached only in time attack, when the run ended within the 1000
                        // recorded frames (frame 1000 fits, 1001 does not) and strictly beat the
                        // old best, so a tie keeps the old record; inputs, settings and time are
                        // replaced together.
                        racers[i].saveInputs(bestInputs);
                        racers[i].exportSettings(bestSettings);
                        bestTime = finishTime;
                    }
                }
            }
        }
    }

    // 画面描画;
    void drawGame(Graphics g)
    {
        // 画面全体をぬりつぶし;
        g.setClip(0, 0, screenWidth, screenHeight);
        // The whole screen is cleared to black before the 128-pixel block is drawn at originX,
        // originY on a dark blue background.
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // 128ドットの領域に描く;
        g.translate(originX, originY);
        g.setColor(0x203050);
        g.fillRect(0, 0, 128, 128);
        String[] lines;
        switch(screen)
        {
        case SCREEN_MENU:
            // ライトと振動は ON/OFF を添える;
            lines = new String[MENU_LINES.length];
            // Copying keeps the ON and OFF suffixes out of the shared MENU_LINES, which would
            // otherwise gain another suffix every frame.
            System.arraycopy(MENU_LINES, 0, lines, 0, lines.length);
            lines[5] += lightsOn ? " ON" : " OFF";
            lines[6] += vibrationOn ? " ON" : " OFF";
            drawList(g, "RALLY", lines, menuIndex);
            break;
        case SCREEN_RACE:
            drawRace(g);
            break;
        case SCREEN_HELP:
            helpText.draw(g, 0, 0);
            break;
        case SCREEN_SETUP:
            lines = new String[SETUP_LINES.length];
            for(int i = 0; i < lines.length; i++)
            {
                // A row reads, for example, "SLIDE  < 1 >".
                lines[i] = SETUP_LINES[i]+"  < "+setupValue(i)+" >";
            }
            drawList(g, "SETUP", lines, setupRow);
            break;
        }
        // Undoing the translation puts drawCommands back in whole-screen coordinates.
        g.translate(-originX, -originY);

        // コマンド;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawCommands(g);
    }

    // 題名と行の一覧;
    void drawList(Graphics g, String title, String[] lines, int selected)
    {
        // 題名;
        g.setFont(mediumFont);
        g.setColor(0xFFCC00);
        g.drawString(title, 64, 2, Graphics.TOP|Graphics.HCENTER);

        // 行 (選択行は赤);
        g.setFont(smallFont);
        for(int i = 0; i < lines.length; i++)
        {
            // Rows are 14 pixels apart starting at y 24, so the seventh row sits at 108; the
            // highlight starts one pixel above the text.
            int y = 24 + 14*i;
            if(i == selected)
            {
                g.setColor(0xFF0000);
                g.fillRect(8, y-1, 112, 14);
            }
            g.setColor(0xFFFFFF);
            g.drawString(lines[i], 64, y, Graphics.TOP|Graphics.HCENTER);
        }
    }

    // レース画面;
    void drawRace(Graphics g)
    {
        // コース、砂ぼこり、車;
        map.draw(this, g);
        ProjectilePool.render(g, this, map);
        for(int i = 0; i < racers.length; i++)
        {
            if(racers[i].active)
            {
                racers[i].render(g);
            }
        }

        // エリアの標識;
        Car player = racers[playerIndex];
        if(0 < player.effectTimer)
        {
            // The sign is clipped to 112 by 112, which keeps it off the speed bar at x 116 and the
            // text at y 114. Its frame is the 24-pixel cell at x 24 times signType, drawn centred
            // on the sprite offset.
            setClipArea(0, 0, 112, 112);
            drawSprite(g, sprites[0], 24*player.signType, 0, 24, 24,
                player.spriteOffsetX-12, player.spriteOffsetY-12);
        }
        // drawSprite left its own clip set, so the block's clip is restored for everything drawn
        // after the sign.
        g.setClip(0, 0, 128, 128);

        // 速度のバー;
        int bar = 96*player.getSpeedRatio() >> 8;
        if(96 < bar)
        {
            bar = 96;
        }
        g.setColor(0x000000);
        g.fillRect(116, 8, 8, 96);
        g.setColor(0x00FF00);
        // The bar grows upward from y 104, the bottom of the 96-pixel frame that starts at y 8.
        g.fillRect(116, 104-bar, 8, bar);

        // レースは順位、タイムアタックはベストのタイム、再生はその旨と、時間;
        String label = "REPLAY";
        if(MODE_RACE == mode)
        {
            label = (player.place+1)+"/"+racers.length;
        }
        else if(MODE_TIME_ATTACK == mode)
        {
            label = (0 != bestTime) ? "BEST "+timeText(bestTime) : "";
        }
        g.setFont(smallFont);
        g.setColor(0xFFFFFF);
        g.drawString(label, 2, 114, Graphics.TOP|Graphics.LEFT);
        // The clock freezes at finishTime once the player finishes; until then it shows tick.
        g.drawString(timeText((0 != finishTime) ? finishTime : tick), 110, 114, Graphics.TOP|Graphics.RIGHT);

        // カウントダウンと結果;
        g.setFont(largeFont);
        if(0 < countdown)
        {
            // (countdown + 19) / 20 turns 60..41 into 3, 40..21 into 2 and 20..1 into 1.
            g.drawString(""+((countdown+19)/20), 56, 40, Graphics.TOP|Graphics.HCENTER);
        }
        else if(0 != finishTime)
        {
            g.setColor(0x000000);
            g.fillRect(16, 32, 80, 48);
            g.setColor(0xFFFFFF);
            // レースはゴールの順位;
            if(MODE_RACE == mode)
            {
                // In a race the result box shows the finishing place instead of the running
                // position, while other modes keep their label.
                label = "PLACE "+(player.getFinishedBefore()+1);
            }
            g.drawString(label, 56, 36, Graphics.TOP|Graphics.HCENTER);
            g.drawString(timeText(finishTime), 56, 56, Graphics.TOP|Graphics.HCENTER);
        }
    }

    // フレーム数を秒で (1フレーム 50ms);
    String timeText(int frames)
    {
        // Frames times 5 gives hundredths of a second: 247 frames is 1235, shown as "12.35", and
        // 201 frames is 1005, shown as "10.05" thanks to the zero padding.
        int t = frames*5;
        return (t/100)+"."+((10 > t%100) ? "0" : "")+(t%100);
    }

    // 描画範囲を設定;
    void setClipArea(int x, int y, int w, int h)
    {
        // This only stores the area; it takes effect at the next drawSprite.
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    // 画像の一部を描画範囲の中に描く;
    void drawSprite(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy)
    {
        // Manipulation 0 selects Sprite.TRANS_NONE.
        drawSprite(g, img, sx, sy, w, h, 0, dx, dy);
    }

    // 回転と反転をつけて描く;
    void drawSprite(Graphics g, Image img, int sx, int sy, int w, int h, int manipulation, int dx, int dy)
    {
        // Bit 8192 shifted down by 13 picks the mirrored half of TRANSFORMS, and the remaining
        // degrees divided by 90 pick the turn, so 8192 + 90 gives index 5, TRANS_MIRROR_ROT90.
        // Because Sprite rotations run clockwise, a 90-degree counterclockwise turn maps to
        // TRANS_ROT270.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawRegion(img, sx, sy, w, h,
            TRANSFORMS[(manipulation >> 13)*4 + (manipulation & 0x1FFF)/90],
            dx, dy, Graphics.TOP|Graphics.LEFT);
    }

    // 向き (256分割、y は下向き);
    int angleTo(int dx, int dy)
    {
        // 内積が最大になる向き;
        int ret = 0;
        // All 256 angles are tried, and the one whose (cos, sin) has the largest dot product with
        // (dx, dy) wins: with y pointing down, (0, -100) gives 192 and (100, 0) gives 0. The
        // products use long so large vectors don't overflow; a tie keeps the lower angle, and (0,
        // 0) returns 0.
        long best = Long.MIN_VALUE;
        for(int a = 0; a < 256; a++)
        {
            long dot = (long)dx*SINE[(a+64) & 0xFF] + (long)dy*SINE[a];
            if(dot > best)
            {
                best = dot;
                ret = a;
            }
        }
        return ret;
    }

    // r * cos(a);
    int cosScale(int r, int a)
    {
        // Masking with 0xFF wraps any angle, negative included, into the table. The shift divides
        // by 4096 rounding down, so r = 10 at angle 0 gives 10 and r = 1 at angle 128 gives -1.
        return (r*SINE[(a+64) & 0xFF]) >> 12;
    }

    // r * sin(a);
    int sinScale(int r, int a)
    {
        return (r*SINE[a & 0xFF]) >> 12;
    }

    // 整数の平方根;
    int sqrt(long n)
    {
        // The cast truncates toward zero, so 10 gives 3.
        return (int)Math.sqrt(n);
    }
}
