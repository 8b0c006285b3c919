/*
 * Loads text from a resource, strips // comments, splits it into lines and word-wraps them to a
 * width, then draws a window of those lines with a scroll bar. setText() must run first. It stores
 * the font and bar width and computes the layout before splitting, because wrapping and the scroll
 * limit both use those values. The scroll methods keep scrollPos between 0 and maxScroll, moving a
 * third of a screen per step. The font and layout fields are static, so every instance shares them
 * and the last setText() call sets them for all.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ScrollingText
{
    // 表示用に折り返した行;
    private String[] line;
    // 行数;
    private int   lineCount;

    // 表示領域と行の大きさ;
    private static int   viewWidth;
    private static int   viewHeight;
    private static int   textWidth;
    private static int   lineHeight;
    private static int   visibleLines;
    private static int   scrollBarWidth;

    // 最大スクロール位置;
    private static int   maxScroll;
    /**
     * Index of the first line shown; this is per instance, while maxScroll is shared.
     */
    private int   scrollPos;

    // テキスト描画用フォント;
    private static Font  font;

    // コンストラクタ;
    ScrollingText(final String  fileName, 
                   final Font    tf, 
                   final int     width, 
                   final int     height,
                   final int     sbWidth)
    {
        // All loading and wrapping happens here, through setText().
        setText(fileName, tf, width, height, sbWidth);
    }

    // 行の開放;
    public void release()
    {
        // After this the line array is gone, so drawText() must not run until setText() is called
        // again.
        line = null;
        System.gc();
    }

    /**
     * テキストを読み込み、行に分割する;
     */
    public void setText(
        final String fileName, 
        final Font    tf, 
        final int     width, 
        final int     height,
        final int     sbWidth)
    {
        // フォントを記録;
        font = tf;

        // スクロールバーの幅;
        scrollBarWidth = sbWidth;

        // 配置を計算;
        layout(width, height);

        // テキストを読み込む;
        splitLines(readText(fileName));
    }

    /**
     * lineHeight is the font height plus 4, and visibleLines is rounded up so that a partly shown
     * last row counts: height 100 with a 12-pixel font gives lineHeight 16 and 100/16 = 6, plus 1,
     * so 7 lines.
     */
    private void layout(final int width, final int height)
    {
        // 表示領域;
        viewWidth       = width;
        viewHeight      = height;

        // 行の高さ;
        lineHeight      = font.getHeight()+4;
            
        // 文字を描画できる幅;
        textWidth       = viewWidth-scrollBarWidth;
        
        // 画面に表示できる行数;
        visibleLines    = viewHeight/lineHeight;
        if(0 != (viewHeight%lineHeight)) visibleLines++;
    }

    // コメントを除去し、行に分割して折り返す;
    private void splitLines(String  text)
    {
        int     loc, c;
        String  head;
        String  rest;
        // Holds the raw lines before wrapping; like line, it has room for 256 entries.
        String[] tmpStr = new String[256];

        // 初期化;
        lineCount   = 0;
        line        = new String[256];

        // 先頭がコメントなら改行を付けて同じ扱いにする;
        if((2 < text.length()) &&
            ('/' == text.charAt(0)) &&
            ('/' == text.charAt(1)))
        {
            // The newline lets the loop below, which looks for a newline followed by //, also
            // catch a comment on the first line; texts of two characters or less are left as they
            // are.
            text = "\n"+text;
        }
            
        c     = 0;
        head  = "";
        rest  = "";

        // コメント行を除去;
        while(-1 != (loc = text.indexOf("\n//")))
        {
            // 次の改行を検索;
            c = text.indexOf('\n', loc+1);
            // Cuts from the newline before // up to the next newline but keeps that newline, so a,
            // newline, //x, newline, b becomes a, newline, b. With no later newline, the rest of
            // the text is dropped.
            head = text.substring(0, loc);
                
            // 改行がなければ末尾まで削除;
            if(-1 == c)
            {
                text = head;
                break;
            }
            // 残りを連結;
            rest = text.substring(c);
            text = head+rest;
        }

        // 行末コメントを除去;
        while(-1 != (loc = text.indexOf("//")))
        {
            // 次の改行を検索;
            c = text.indexOf('\n', loc+1);
            // Any // that is left, wherever it sits in a line, is then cut the same way up to the
            // end of its line.
            head = text.substring(0, loc);
            
            // 改行がなければ末尾まで削除;
            if(-1 == c)
            {
                text = head;
                break;
            }
            // 残りを連結;
            rest = text.substring(c);
            text = head+rest;
        }
        
        // 行を分離;
        int i=0;
        c     = 0;
        head  = "";
        rest  = "";
        // Each newline ends a line, and every piece is trimmed, so n newlines give n+1 raw lines,
        // including an empty last one after a trailing newline.
        while(-1 != (loc = text.indexOf('\n', c)))
        {
            // 一行分;
            tmpStr[i] = text.substring(c, loc).trim();
            i++;

            // 次の処理位置へ送る;
            c = loc+1;
        }
        // 最終行;
        tmpStr[i] = text.substring(c).trim();
        i++;
            
        // 各行を折り返す;
        for(int j=0; j<i; j++)
        {
            // Each wrap appends to line and advances lineCount.
            wrapLine(tmpStr[j], textWidth);
        }

        // 最大スクロール位置;
        maxScroll = lineCount-visibleLines;
        // 20 lines with 7 visible and a partial last row give 20-7+1 = 14; the result never goes
        // below 0.
        if(0 != (viewHeight%lineHeight)) maxScroll++;
        if(0 > maxScroll) maxScroll = 0;

        tmpStr = null;
        System.gc();
    }
    
    
    // 行を幅に合わせて折り返す;
    private void wrapLine(final String input, int maxWidth)
    {
        int             c;
        int             c2;
        String          line = "";
        String          word = "";
        String          nextline = "";
        boolean         continued   = true;

        c     = 0;
        c2    = 0;
        line  = "";
        word  = "";
        nextline = "";

        do
        {
            // 次の空白を検索;
            c = input.indexOf(' ', c2);
            // Each word is taken up to and including its following space, so stored lines keep
            // their trailing spaces; the piece after the last space ends the loop.
            if(-1 == c)
            {
                // 最後の単語;
                word = input.substring(c2);
                continued = false;
            }
            else
            {
                // 空白を含めて切り出す;
                word = input.substring(c2, c+1);
            }
            // 次の単語へ;
            c2 = c+1;

            // A word that fits is appended; otherwise the current line is stored and the word
            // starts the next line.
            if(textWidth(line+word) <= maxWidth)
            {
                // 行に収まるなら追加;
                line = line+word;
            }
            else
            {
                // 現在の行を確定;
                if(line != "")
                {
                    this.line[lineCount] = line;
                    lineCount++;
                    line = word;
                }
                // 単語が1行に収まらない場合は分割;
                if(textWidth(word) > maxWidth)
                {
                    // A word wider than maxWidth is broken by characters. A 250-pixel word in a
                    // 100-pixel width gives 250/100+1 = 3 pieces, and the search starts a third of
                    // the way along its characters.
                    int splitCharPos, splittedLineCount;
                    
                    line = "";

                    // 分割数の目安;
                    splittedLineCount = textWidth(word)/maxWidth;
                    splittedLineCount += 1;
                    
                    // 分割位置の初期値;
                    splitCharPos = word.length()/splittedLineCount;
                
                    while(word.length() > 0)
                    {
                        // Moves right while the prefix up to c still fits; at the first c that
                        // does not fit, the piece is cut before c, so the character at c starts
                        // the next piece.
                        for(c = splitCharPos; c < word.length(); c++)
                        {
                            // 収まる間は進める;
                            if(textWidth(
                                word.substring(0, c+1)) <= maxWidth)
                            {
                                continue;
                            }
            
                            if(-1 != "\u3001\u3002\uff0e\uff0c\uff64\uff61.,".indexOf(word.charAt(c)))
                            {
                                // 句読点が行頭に来ないよう一文字戻す;
                                c--;
                            }
                            else if(
                                word.charAt(c-1) == '$')
                            {
                                // '$' の直後では分割しない;
                                c--;
                            }

                            // 行を確定;
                            this.line[lineCount] = word.substring(0, c);
                            lineCount++;
    
                            // 残りを切り出す;
                            word = word.substring(c);
                            break;
                        }
                        // When the scan reaches the end without overflowing, the rest fits and is
                        // stored as the last piece; line was reset at the start of the split, so
                        // the next word begins a fresh line.
                        if((c >= word.length()) && (c > 0))
                        {
                            // 残りを最後の行にする;
                            this.line[lineCount] = word;
                            lineCount++;
                            break;
                        }
                    }
                }
            }
        }
        while(continued);

        // 最後の行を確定;
        if(line != "")
        {
            this.line[lineCount] = line;
            lineCount++;
        }
    }

    // 文字列の幅;
    private int textWidth(String text)
    {
        return font.stringWidth(text); 
    }

    // リソースからテキストを読み込む;
    private String readText(final String fname)
    {
        InputStream r;
        DataInputStream i;
        String ret = "";

        try
        {
            // The resource holds a count byte followed by that many strings in
            // DataOutputStream.writeUTF form, and these are joined with no separator.
            r = getClass().getResourceAsStream(fname); 
    
            i = new DataInputStream(r);

            // 文字列の個数;
            int count = i.read();
    
            // The count comes from a single byte, so at most 255 strings are read.
            for(int j = 0; j < count; j++)
            {
                ret = ret+i.readUTF();
            }
            i.close();
            r = null;
            i = null;
            System.gc();
        }
        catch(Exception e)
        {
            // 例外内容を返す;
            ret = ""+e;
        }                        
        // On any exception, such as a missing resource, the exception's text is returned and is
        // wrapped and shown as the content.
        return ret;
    }


    // キー入力でスクロール;
    public boolean handleKey(int keyEvent)
    {
        boolean ret = false;
        // Bit 0x10 scrolls up and wins over 0x20, which scrolls down; the result is false when no
        // bit applies or the view is already at that end.
        if((0 != (keyEvent & 0x10)))
        {
            ret = scrollUp();
        }
        else if((0 != (keyEvent & 0x20)))
        {
            ret = scrollDown();
        }
        return ret;
    }

    // スクロール位置を設定;
    public void setScroll(int pos)
    {
        // The value is stored without clamping to 0..maxScroll.
        scrollPos = pos;
    }

    public boolean scrollDown()
    {
        // Steps by a third of visibleLines, rounded down, and clamps at maxScroll; 7 visible lines
        // step by 2.
        if(scrollPos >= maxScroll) return false;

        // 下へスクロール;
        scrollPos += visibleLines/3;

        if(scrollPos >= maxScroll)
        {
            scrollPos = maxScroll;
        }
            
        return true;
    }

    public boolean scrollUp()
    {
        // Mirrors scrollDown() and clamps at 0.
        if(scrollPos <= 0) return false;

        // 上へスクロール;
        scrollPos -= visibleLines/3;

        if(scrollPos <= 0)
        {
            scrollPos = 0;
        }
        
        return true;                
    }

    /**
     * The clip is left set to the view rectangle at (ox, oy) when this returns.
     */
    public void draw(Graphics g, final int ox, final int oy)
    {
        // クリップ;
        g.setClip(ox, oy, 
            viewWidth, viewHeight);

        // 背景;
        drawBackground(g, ox, oy);

        // 本文;
        drawText(g, ox, oy);

        // スクロールバー;
        drawScrollBar(g, ox, oy);
    }

    public void drawText(Graphics g, final int ox, final int oy)
    {
        g.setFont(font);

        // 表示範囲の行を描く;
        for(int i = 0; i < visibleLines; i++)
        {
            // Stops at the end of the text; each line is drawn 1 pixel below the top of its
            // lineHeight row.
            if((i+scrollPos) >= lineCount) break;
            g.setColor(0xFFFFFF);
            g.drawString(line[i+scrollPos], ox, oy+i*lineHeight+1, Graphics.TOP|Graphics.LEFT);
        }
    }

    public void drawBackground(Graphics g, final int ox, final int oy)
    {
        // スクロールバーを含めてぬりつぶし;
        g.setColor(0x404050);
        g.fillRect(ox, oy, viewWidth , viewHeight);
    }

    public void drawScrollBar(Graphics g, final int ox, final int oy)
    {
        // スクロールバー;
        g.setColor(0x000000);
        g.fillRect(ox+viewWidth-scrollBarWidth , oy, scrollBarWidth, viewHeight);

        // No thumb is drawn when everything fits, which also keeps a zero maxScroll out of the
        // divisor below.
        if(0 < maxScroll)
        {
            // Thumb height is (visibleLines-1)*viewHeight/lineCount, at least 6, and its top runs
            // from 0 to viewHeight minus that height. 7 visible lines, a 100-pixel view, 20 lines,
            // maxScroll 14 and scrollPos 7 give height 30 and top 35.
            int scrollBarHeight = ((visibleLines-1)*viewHeight)/lineCount;
            
            if(scrollBarHeight < 6) scrollBarHeight = 6; // 最小の高さ;
            int scrollY = (scrollPos*(viewHeight-scrollBarHeight))/maxScroll;
            
            // つまみ;
            g.setColor(0x8080A0);
            g.fillRect(
                ox+viewWidth-scrollBarWidth+1, 
                oy+scrollY+1, 
                scrollBarWidth-2, 
                scrollBarHeight-2);
        }
    }
}
