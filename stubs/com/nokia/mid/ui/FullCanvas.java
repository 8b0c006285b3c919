/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: only what this game
 * calls. It is a Canvas that runs full screen through MIDP 2.0's setFullScreenMode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    // 全画面で表示;
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
