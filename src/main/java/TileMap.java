/*
 * Loads a 16-pixel tile map from a resource named "m" followed by its number, and draws the part
 * under a 112-pixel-square view. load() opens the stream, readHeader() reads it in one pass and
 * close() drops it, so they must be called in that order. tileType() turns a pixel into a terrain
 * code, and findZone() and zoneType() look up rectangular zones given in tile units. setScroll()
 * clamps the scroll position that draw() uses, and loadTrackPoints() reopens the same resource to
 * read only its size, waypoints and one point.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileMap
{
    // マップ番号 (読み込み失敗時は -1);
    private int         mapId;

    // タイル画像;
    private Image       tileset;

    // タイル配置;
    private byte[ ]     tiles               = new byte[8192];

    // タイル画像内の各タイルの座標;
    private short[]     tileX               = new short[78];
    /**
     * Top-left pixel in the tileset for each of the 78 tile numbers, filled by readHeader().
     */
    private short[]     tileY               = new short[78];

    // エリア矩形 (左,上,右,下) と種類;
    private short[]     zoneBounds          = new short[64*4];
    /**
     * Four tile-unit values per zone, left, top, right and bottom, with both ends inclusive, with
     * room for 64 zones.
     */
    private byte[]      zoneTypes           = new byte[64];
    private int         zoneCount;

    // タイル画像の横と縦のタイル数;
    private int         tilesPerRow         = 1;
    /**
     * Both start at 1 and are recomputed from the tileset size in readHeader().
     */
    private int         tilesPerColumn      = 1;

    // マップの大きさ (タイル単位);
    private int         mapWidth;
    private int         mapHeight;

    // マップの大きさ (ピクセル単位);
    private int         pixelWidth;
    private int         pixelHeight;

    // スクロールの上限;
    private int         maxScrollX;
    /**
     * The largest scroll that keeps the 112-pixel view inside the map.
     */
    private int         maxScrollY;

    // 最後に描画した左上のタイル位置;
    private int         drawTileY;
    private int         drawTileX;

    // スクロール位置;
    private int         scrollY;
    /**
     * Pixel scroll of the view's top-left corner, held between 0 and maxScroll by setScroll().
     */
    private int         scrollX;

    // データ先頭の値;
    private int         version;

    // 座標点;
    short[]  pointX = new short[3];
    /**
     * readHeader() reads as many points as the resource states into these three-entry arrays.
     */
    short[]  pointY = new short[3];
    // 道のりの点 (タイル単位の x,y の2要素ずつ);
    short[]  waypoints = new short[128];
    /**
     * Counts x,y pairs, so waypoints holds up to 64.
     */
    int      waypointCount = 0;

    // データ読み出し;
    InputStream         resourceStream      = null;
    DataInputStream     dataStream          = null;
    int                 loadState           = 0;

    int part0End;
    int part1End;
    int part2End;
    /**
     * Quarter bounds of the tile count set by readHeader(): a 30 by 20 map has 600 tiles, giving
     * 150, 300, 450 and 600.
     */
    int part3End;

    // コンストラクタ;
    public TileMap()
    {
        // -1 means no map is loaded or the last readHeader() failed.
        mapId = -1;
    }

    // マップのデータを開く;
    void load(int id, Image patterns)
    {
        tileset     = patterns;         

        this.mapId   = id;  
        
        // 状態をリセット;
        loadState = 0;
        try
        {
            // The name is "m" followed by the decimal id, e.g. m3. A failure here is ignored, and
            // readHeader() then fails and sets mapId to -1.
            resourceStream = getClass().getResourceAsStream("m"+id);
   
            dataStream = new DataInputStream(resourceStream);
        }
        catch(Exception e)
        {
        }
    }

    // データを閉じる;
    void close()
    {
        try
        {
            // Works when nothing is open, since a null stream is skipped.
            if(null != dataStream) dataStream.close();
        }
        catch(Exception e)
        {
        }

        resourceStream = null;
        dataStream = null;

        System.gc();
    }

    // マップデータ読み込み;
    int readHeader()
    {
        int ret = 0;
        try
        {
            // タイル画像内の各タイル位置を計算;
            tilesPerRow     = tileset.getWidth()/16;
            tilesPerColumn  = tileset.getHeight()/16;
            for(int i = 0; i < tileX.length; i++)
            {
                tileX[i] = (short)((i%tilesPerRow) * 16);
                tileY[i] = (short)((i/tilesPerRow) * 16);
            }

            // The resource layout is an int, then width and height as shorts, then width*height
            // tile bytes, then waypoints, points, and zones.
            version = dataStream.readInt();

            // マップの大きさ;
            mapWidth = dataStream.readShort();
            mapHeight = dataStream.readShort();

            // 30 by 20 tiles are 480 by 320 pixels, giving maxScrollX 368 and maxScrollY 208.
            pixelWidth = 16*mapWidth;
            pixelHeight = 16*mapHeight;

            // A map smaller than the 112-pixel view does not scroll.
            maxScrollX = Math.max(0, pixelWidth - 112);
            maxScrollY = Math.max(0, pixelHeight - 112);

            // Each new map starts scrolled to its top-left corner.
            scrollX = 0;
            scrollY = 0;

            int pos = mapWidth*mapHeight;

            part0End = pos*1/4;
            part1End = pos*2/4;
            part2End = pos*3/4;
            part3End = pos*4/4;
            
            // タイルを4分割で読み込む;
            for(int i = 0; i < part0End; i++)
            {
                // Together the four loops read mapWidth*mapHeight bytes, in order, into tiles,
                // which has room for 8192.
                tiles[i] = dataStream.readByte();
            }
            for(int i = part0End; i < part1End; i++)
            {
                tiles[i] = dataStream.readByte();
            }
            for(int i = part1End; i < part2End; i++)
            {
                tiles[i] = dataStream.readByte();
            }
            for(int i = part2End; i < part3End; i++)
            {
                tiles[i] = dataStream.readByte();
            }

            // 道のりの点;
            waypointCount = dataStream.readShort();
            // Each waypoint is two shorts. At most 64 waypoints fit.
            for(int i = 0; i < waypointCount*2; i++)
            {
                waypoints[i] = dataStream.readShort();
            }

            // 座標点;
            pos = dataStream.readShort();
            for(int i = 0; i < pos; i++)
            {
                // The count comes from the resource, while pointX and pointY hold three entries.
                pointX[i] = dataStream.readShort();
                pointY[i] = dataStream.readShort();
            }

            // エリア;
            pos = dataStream.readShort();
            zoneCount = pos;
            int tmppos = 0;
            for(int i = 0; i < pos; i++)
            {
                zoneBounds[tmppos++] = dataStream.readShort();
                zoneBounds[tmppos++] = dataStream.readShort();
                zoneBounds[tmppos++] = dataStream.readShort();
                zoneBounds[tmppos++] = dataStream.readShort();
                
                // Each zone is four shorts, left, top, right and bottom, followed by a type byte.
                zoneTypes[i]  = dataStream.readByte();
            }
        }
        catch(Exception e)
        {
            // Any read error, including end of stream, marks the map as not loaded; fields read
            // before the error keep their new values.
            mapId = -1;
        }
        // Returns 0 whether or not reading succeeded.
        return ret;
    }

    // マップの大きさと道のりの点を読み込む; 
    void loadTrackPoints(
        int mapId, 
        short[][] trackXs, 
        short[][] trackYs,
        int[]     tilesWH)
    {
        DataInputStream d = null;

        try
        {
            // Uses its own stream, leaving the one opened by load() untouched; results go into the
            // caller's arrays at index mapId, and tilesWH receives the size in tiles.
            InputStream r = getClass().getResourceAsStream("m"+mapId);
            d = new DataInputStream(r);

            d.readInt();

            // マップの大きさ;
            int mapWidth = d.readShort();
            int mapHeight = d.readShort();


            // This reads the same resource again, skipping the tiles. The waypoints are then read
            // as track points.
            d.skipBytes(mapWidth*mapHeight);

            tilesWH[0] = mapWidth;
            tilesWH[1] = mapHeight;

            // 先頭の要素は後で読む座標用;
            trackXs[mapId]    = new short[1+d.readShort()];
            // Slot 0 is kept free, so waypoint i of the resource lands at index i+1; 5 waypoints
            // give arrays of length 6.
            trackYs[mapId]    = new short[trackXs[mapId].length];
            for(int i = 0; i < trackXs[mapId].length-1; i++)
            {
                trackXs[mapId][i+1]    = d.readShort();
                trackYs[mapId][i+1]    = d.readShort();
            }

            // ポイント;
            d.readShort();
            // After the point count, the first point's x and y are skipped and the second point is
            // stored in slot 0.
            d.readShort();
            d.readShort();
            trackXs[mapId][0] = d.readShort();
            trackYs[mapId][0] = d.readShort();
        }
        catch(Exception e)
        {
        }
        finally
        {
            // Runs whether or not reading failed, and any exception from closing is ignored.
            try{d.close();}catch(Exception e2){}
            d = null;
        }
    }

    /**
     * 指定座標を含むエリアの番号 (なければ -1);
     */
    int findZone(final int x, final int y)
    {
        int zone;
        int i;
        int px, py;

        // タイル単位の座標;
        px = x/16;
        // Pixels become tiles by integer division, and the first zone whose inclusive bounds hold
        // the tile wins; pixel (70, 40) is tile (4, 2) and matches bounds 3, 1, 5, 2.
        py = y/16;

        zone    = -1;

        i = 0;
        while(i < zoneCount)
        {
            if((px >= zoneBounds[i*4+0]) && 
                (px <= zoneBounds[i*4+2]) && 
                (py >= zoneBounds[i*4+1]) && 
                (py <= zoneBounds[i*4+3]))
            {
                zone = i;
                break;
            }
            i++;
        }
        return zone;
    }
    
    // エリアの種類;
    int zoneType(final int idx)
    {
        // Takes findZone()'s -1 directly and returns -1 for no zone.
        if(0 > idx) return -1;
        return zoneTypes[idx];
    }
       
    // 指定座標の地形番号;
    int tileType(final int x, final int y) 
    {
        int tileIndex ;
        int tid = 0;
        // Position inside the tile, 0 to 15, used by the diagonal cases.
        int tx  = x%16;
        int ty  = y%16;

        // マップ外;
        if(   (x < 0) 
           || (mapWidth <= (x/16))
           || (y < 0) 
           || (mapHeight <= (y/16)))
        {
            // Outside the map gives 30, the same code as tile numbers 2, 10, 32 to 35 and 37 to
            // 39.
            tid = 30;
        }
        else
        {
            // Index is row times width plus column; tile bytes are signed, so numbers above 127
            // come out negative and fall to the default.
            tileIndex = (mapWidth*(y/16)+(x/16));
            tileIndex = tiles[tileIndex];
            
            // タイル番号から地形番号を決める;
            switch(tileIndex)
            {
            case 1:
                tid = 32;
                break;

            case 2:
                tid = 30;
                break;

            case 3:
                tid = 31;
                break;

            // The diagonal cases give their code only on one side of a diagonal: for case 4, tx 10
            // and ty 7 give 17 >= 15, so 33, and the other side gives 0.
            case 4:
                // 右下半分;
                if((tx + ty) >= 15) tid = 33;
                break;

            case 5:
            case 6:
            case 7:
            case 13:
            case 15:
            case 72:
            case 73:
                tid = 12;
                break;

            case 8:
            case 44:
            case 45:
            case 46:
            case 47:
            case 52:
            case 53:
            case 54:
            case 55:
            case 63:
                tid = 10;
                break;

            // Case 9 tests tx >= ty: (8, 3) gives 32, while (3, 8) gives 0.
            case 9:
                // 右上半分;
                if(tx >= ty) tid = 32;
                break;

            case 10:
                tid = 30;
                break;

            case 11:
                // 左上半分;
                if((tx + ty) <= 15) tid = 31;
                break;

            case 12:
                // 左下半分;
                if(tx <= ty) tid = 34;
                break;

            case 14:
            case 20:
            case 21:
            case 22:
            case 23:
            case 28:
            case 29:
            case 30:
            case 31:
                tid = 11;
                break;

            case 16:
            case 17:
            case 18:
            case 19:
            case 25:
            case 26:
            case 27:
            case 64:
            case 65:
            case 66:
            case 67:
            case 76:
            case 77:
                tid = 13;
                break;

            case 24:
                tid = 20;
                break;

            case 32:
            case 33:
            case 34:
            case 35:
                tid = 30;
                break;

            case 36:
                tid = 19;
                break;

            case 37:
            case 38:
            case 39:
                tid = 30;
                break;

            default:
                // Tile 0 and any number not listed give terrain 0.
                break;
            }
        }
        return tid;
    }

    int getScrollX()
    {
        return scrollX;
    }
    
    int getScrollY()
    {
        return scrollY;
    }

    void setScroll(int px, int py)
    {
        // Clamps each axis to 0..maxScroll: on a 480 by 320 map, (400, -5) becomes (368, 0).
        scrollX = px;
        scrollY = py;

        // 範囲内に収める;
        if(0 > this.scrollX) this.scrollX = 0;
        if(0 > this.scrollY) this.scrollY = 0;

        if(this.scrollX > maxScrollX) this.scrollX = maxScrollX;
        if(this.scrollY > maxScrollY) this.scrollY = maxScrollY;
    }

    // 画面に見える範囲のタイルを描画;
    void draw(
        GameView cv, Graphics g)
    {    
        int     tileId;
        int     drawX, drawY;
        int     w,h;

        // 左上と右下のタイル位置;
        int cox = scrollX/16;
        // Columns cox to cex are drawn inclusive, eight per axis, because an offset 112-pixel view
        // can touch eight 16-pixel tiles. scrollX 37 gives cox 2 and qox -5, so columns 2 to 9 are
        // drawn at x -5 to 107.
        int coy = scrollY/16;
        int cex = cox+(112/16);
        int cey = coy+(112/16);

        // タイル内のずれ;
        int qox = 0-(scrollX%16);
        int qoy = 0-(scrollY%16);
            
        // タイル配置の添字;
        int idx;

        // 描画範囲;
        cv.setClipArea(0, 0, 112, 112);
            
        for(drawY = qoy, h = coy; h < cey+1; drawY += 16, h++)
        {
            // Tiles past the map edge are skipped; with clamped scrolling this happens only on
            // maps smaller than the view.
            if(h >= mapHeight) break;
            for(drawX = qox, w = cox; w < cex+1; drawX += 16, w++)
            {
                if(w >= mapWidth) break;
                                
                // このタイルの番号;
                idx = w+(h*mapWidth);
                // Tile numbers must be 0 to 77 to index the tile coordinates.
                tileId = tiles[idx];
                
                // 描画;
                cv.drawSprite(
                    g,
                    tileset,
                    tileX[tileId],
                    tileY[tileId],
                    16,
                    16,
                    drawX,
                    drawY
                );
            }
        }
        // Leaves g clipped to the 112-pixel view square after drawing.
        g.setClip(0, 0, 112, 112);
    
        // 描画したタイル位置を記録;
        drawTileX  = cox;
        drawTileY  = coy;
    }
}
