/*
 * Runs a fixed pool of ten short-lived effects held in static parallel arrays, where type 65535
 * marks a free slot. spawn() takes the first free slot, ageAll() ages every live effect once per
 * frame and frees it after eight frames, and render() draws the live ones relative to the map
 * scroll. The arrays start at 0, which counts as in use, so clearAll() must run before the first
 * spawn().
 */
import javax.microedition.lcdui.Graphics;

class ProjectilePool
{
    // 種類 (65535 は未使用) と経過フレーム;
    private static int[] type    = new int[10];
    private static int[] age     = new int[10];
    // 座標;
    private static int[] posx    = new int[10];
    private static int[] posy    = new int[10];
    
    // すべてのエフェクトを解除;
    static void clearAll()
    {
        for(int i = 0; i < 10; i++) type[i] = 65535;
    }
    
    // エフェクトを生成;
    static void spawn(int effectType, int px, int py)
    {
        // 空きを検索;
        for(int i = 0; i < 10; i++)
        {
            if(65535 != type[i]) continue;
            
            // 空きに登録;
            type[i] = effectType;
            age[i] = 0;
            posx[i] = px;
            posy[i] = py;
            // When all ten slots are busy, the new effect is dropped.
            break;
        }
    }
    
    // 経過フレームを進める;
    static void ageAll()
    {
        int i;
        
        for(i = 0; i < 10; i++)
        {
            if(65535 != type[i])
            {
                // An effect lives for ages 0 to 7, and the step that reaches 8 frees its slot.
                age[i]++;
                
                // 8フレームで消える;
                if(8 == age[i]) type[i] = 65535;
            }
        }
    }
    
    // エフェクトを描画;
    static void render(
        Graphics g, GameView cv, TileMap map)
    {
        // マップのスクロール位置;
        int ox = map.getScrollX();
        int oy = map.getScrollY();
        int i;
        
        // クリップ設定;
        g.setClip(0, 0, 112, 112);
        
        // Each live effect passes 16*type and 24 with a 16 by 16 size in sprites[0], at its
        // position less half the size and less the scroll. For example, type 2 at (100,60) with
        // scroll (40,0) gives offset 32 and position (52,52).
        for(i = 0; i < 10; i++)
        {
            // 使用中なら;
            if(65535 != type[i])
            {
                // 中心座標から描画;
                cv.drawSprite(g,
                    cv.sprites[0],
                    0 + (16*type[i]),
                    24,
                    16,
                    16,
                    posx[i]-(16/2) - ox,
                    posy[i]-(16/2) - oy
                );
            }
        }
    }
}
