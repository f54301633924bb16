/*
 * Builds a bare TileMap by hand and checks how attribute cells are packed. Each cell takes two
 * bits, and the leftmost cell of a byte sits in its top bits.
 */
package DalneRex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileMapTest
{
    // A 4x2 map of 32-pixel tiles: 8x4 attribute cells of 16 pixels, two bytes per cell row.
    static TileMap map()
    {
        TileMap map = new TileMap();
        map.mapCols = 4;
        map.mapWidthPx = 128;
        map.mapHeightPx = 64;
        map.cellCols = 8;
        map.cellRows = 4;
        map.attributeBits = new byte[8];
        return map;
    }

    @Test
    public void leftmostCellSitsInTheTopBits()
    {
        TileMap map = map();
        // 0xE4 is 11 10 01 00 in binary, so cells 0 to 3 read 3, 2, 1, 0; (16,15) is cell 1,
        // because y 15 is still in row 0.
        map.attributeBits[0] = (byte) 0xE4;
        assertEquals(3, map.getAttribute(0, 0));
        assertEquals(2, map.getAttribute(16, 15));
        assertEquals(1, map.getAttribute(32, 0));
        assertEquals(0, map.getAttribute(48, 0));
        // x 128 is at the map's width, past the last cell, and reads 255.
        assertEquals(255, map.getAttribute(128, 0));
    }

    @Test
    public void setAttributeTakesCellsAndKeepsTheOtherBits()
    {
        TileMap map = map();
        map.attributeBits[7] = (byte) 0xFF;
        // Cell (5,3) is in byte 3*2 + 5/4 = 7, at bits 5-4, so 0xFF becomes 0xEF while cell 4
        // keeps its 3.
        map.setAttribute(5, 3, (byte) 2);
        assertEquals((byte) 0xEF, map.attributeBits[7]);
        assertEquals(2, map.getAttribute(80, 48));
        assertEquals(3, map.getAttribute(64, 48));
    }
}
