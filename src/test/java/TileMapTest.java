import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileMapTest
{
    // The test course m9: walls round a 4-tile corridor, with tile 77 at column 0 of row 5, and the diagonal tiles 4, 9, 11, 12 in row 19;
    private static TileMap testCourse() throws Exception
    {
        TileMap map = new TileMap();
        // Course 9 is the m9 layout described above.
        map.load(9, Phone.start().tileImage);
        map.readHeader();
        map.close();
        return map;
    }

    @Test
    public void tileTypesWithDiagonalsAndOutsideTheMap() throws Exception
    {
        TileMap map = testCourse();
        // Type 30 is a wall and 0 is open road.
        assertEquals(30, map.tileType(0, 0));
        assertEquals(0, map.tileType(32, 32));
        // x 40 is column 2 and y 131 is row 8, which holds type 19.
        assertEquals(19, map.tileType(40, 8*16+3));

        // Each diagonal tile is a wall on one side of its diagonal only;
        int y = 19*16;
        // Tile 4 sits in column 1, so x 31 is its right edge.
        assertEquals(33, map.tileType(16+15, y));
        assertEquals(0, map.tileType(16, y));
        assertEquals(32, map.tileType(32+5, y+2));
        assertEquals(0, map.tileType(32+2, y+5));
        assertEquals(31, map.tileType(48, y));
        assertEquals(0, map.tileType(48+15, y+15));
        assertEquals(34, map.tileType(64, y+5));
        assertEquals(0, map.tileType(64+5, y));

        // Outside the map is a wall;
        assertEquals(30, map.tileType(-16, 32));
        // A negative x stays outside even though column 0 of row 5 holds tile 77.
        assertEquals(30, map.tileType(-1, 5*16));
        // Column 6 and row 20 lie one tile past the map's edges.
        assertEquals(30, map.tileType(6*16, 32));
        assertEquals(30, map.tileType(32, 20*16));
    }

    @Test
    public void zonesMatchInFileOrder() throws Exception
    {
        TileMap map = testCourse();
        assertEquals(0, map.findZone(3*16, 3*16));
        assertEquals(1, map.findZone(4*16+15, 18*16+15));
        // A point in no zone gives -1, and zoneType(-1) is also -1, so a miss can be passed on
        // unchecked.
        assertEquals(-1, map.findZone(16, 10*16));
        assertEquals(3, map.zoneType(0));
        assertEquals(16, map.zoneType(1));
        assertEquals(-1, map.zoneType(-1));
    }

    @Test
    public void scrollStaysInsideTheMap() throws Exception
    {
        GameView game = Phone.start();
        game.startRace(GameView.MODE_RACE);
        game.map.setScroll(-5, -5);
        assertEquals(0, game.map.getScrollX());
        assertEquals(0, game.map.getScrollY());
        game.map.setScroll(1000, 1000);
        // 22 by 36 tiles of 16 pixels in a 112-pixel view give maxima of 240 and 464.
        assertEquals(22*16-112, game.map.getScrollX());
        assertEquals(36*16-112, game.map.getScrollY());

        // A map narrower than the view stays at its left edge, and draws with its tile 77;
        TileMap narrow = testCourse();
        narrow.setScroll(10, 0);
        // The map is 6 tiles, 96 pixels, wide, narrower than the 112-pixel view.
        assertEquals(0, narrow.getScrollX());
        narrow.draw(game, javax.microedition.lcdui.Image.createImage(112, 112).getGraphics());
    }
}
