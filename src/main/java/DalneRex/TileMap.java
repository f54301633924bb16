/*
 * Loads a map from packed resources and holds its state: a grid of tile ids, a 2-bit attribute for
 * each 16-pixel cell, back and front values for each 16-pixel column, and a list of placed
 * objects. loadMap resets everything, reads the map record, unpacks its two compressed blocks,
 * reads the tileset data, then sizes the map and sets the camera bounds to the whole map.
 * setViewport must come after loadMap because it divides by the tile width that loadMap sets. A
 * caller positions the camera with centerCamera; draw then paints the visible tiles and gathers
 * the objects near the view into visibleObjects. Tile and pak images are built on first use and
 * cached by id, going through SpriteCache recoloring when recolorMode is positive.
 */
package DalneRex;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import nokia20.LzRecordStore;

public final class TileMap
{
    public int viewHeight;
    /**
     * Pixel position of the view's top-left corner within the map; centerCamera sets it, and draw
     * derives the first tile and the sub-tile offset from it.
     */
    public int cameraX;
    public int cameraY;  
    public int boundTop;
    public int boundBottom;
    /**
     * Added to each object's image byte in loadMap and subtracted again in loadPakImage; it is
     * public and static, so a change affects every map.
     */
    public static int tileOffset = 768;
       
    public int viewX;
    public int viewY;
    public int viewWidth;

    /**
     * Images built by loadImage, indexed by tile id; reset empties it.
     */
    private Image[] tileImageCache;
    private static SpriteCache sprites;
    /**
     * Raw tileset file: a table of 2-byte offsets, then records made of a 2-byte length and the
     * image bytes.
     */
    public byte[] tileImageData;
    private static GameData gameContext;
    public int tileWidth;
    public int tileHeight;
    public int tilesetId;
    public static int recolorMode = 0;
    public int mapCols;
    public int mapRows;
    /**
     * One unsigned byte per tile, mapCols per row in row order; 0 means nothing is drawn there.
     */
    private byte[] tileLayer; 
    public int viewRight;
    public int viewBottom;
    public int halfViewportW;
    public int halfViewportH;   
    private static LzRecordStore resourceLoader;
    /**
     * One value per 16-pixel column, cellCols entries, read and written by pixel x.
     */
    public byte[] backTiles;
    public byte[] frontTiles;
    /**
     * Four 2-bit cell attributes per byte; row cellY begins at byte (cellY * mapCols) >> 1.
     */
    public byte[] attributeBits;
    private static byte[] pakData;
    /**
     * Static, so shared by every TileMap; reset empties this cache, but pakData is kept.
     */
    private static Image[] imageCache = new Image[256];
    /**
     * Set only when loadMap finishes without an exception; draw does nothing until then.
     */
    private boolean loaded;
    
    
    /**
     * Camera limits in map pixels, kept inside the map by setBounds and applied by centerCamera.
     */
    public int boundLeft;
    public int boundRight;   
    public int mapWidthPx;
    public int mapHeightPx;
    public int cellCols;
    public int cellRows;
    public int halfTileW;
    public int halfTileH;
    public int boundMinX;
    public int boundMinY;
    
    /**
     * Tiles needed to cover the viewport, set by setViewport; being static, they are shared
     * between instances.
     */
    public static int viewCols;
    public static int viewRows;    
    /**
     * Bounds as they were before the latest setBounds call; restoreBounds puts them back, one
     * level only.
     */
    public int savedBoundLeft;
    public int savedBoundRight;
    public int savedBoundTop;
    public int savedBoundBottom;

    /**
     * Objects read by loadMap, at most 256; objectCount says how many are filled.
     */
    private Item[] mapObjects;
    private int objectCount;
    /**
     * Rebuilt by each completed draw with references to the objects whose worldX is near the view.
     */
    public Item[] visibleObjects;
    public int visibleObjectCount;
    /**
     * Added to animated tile ids 1..10 in draw. It starts at 2, then steps by 10 and wraps to 0
     * past 20, so after the first pass it cycles 0, 10, 20.
     */
    int animOffset;

    public TileMap()
    {
        tileImageCache = new Image[256];
        objectCount = 0;
        mapObjects = new Item[256];
        visibleObjectCount = 0;
        visibleObjects = new Item[256];
        animOffset = 2;

        
    }

    /**
     * Stores the loader in a static field, so every TileMap uses the loader given last; loadMap
     * and loadPakImage read resources through it.
     */
    public final void init(LzRecordStore loader, SpriteCache spriteCache, GameData gameData)
    {
        resourceLoader = loader;
        sprites = spriteCache;
        gameContext = gameData;
        recolorMode = 0;

        reset();
    }

    /**
     * Clears map data, image caches, objects and the viewport. The bounds, tileImageData, pakData,
     * animOffset and visibleObjects are left as they were.
     */
    public final void reset()
    {
        loaded = false;
        mapCols = mapRows = tileWidth = tileHeight = 0;

        tileLayer = null;
        attributeBits = null;
        backTiles = frontTiles = null;
        
        for (int i = 0; i < tileImageCache.length; i++)
        {
            tileImageCache[i] = null;
        }

        for (int i = 0; i < imageCache.length; i++)
        {
            imageCache[i] = null;
        }

        objectCount = 0;
        for (int i = 0; i < mapObjects.length; i++)
        {
            mapObjects[i] = null;
        }

        viewX = viewY = viewWidth = viewHeight = halfViewportW = halfViewportH = 0;
        cameraX = cameraY = 0;

        // Asks for a collection and pauses briefly so the dropped arrays and images can be freed
        // before new data is loaded; an interrupt is ignored.
        try
        {
            System.gc();
            Thread.sleep(50L);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns the 2-bit attribute (0..3) of the 16-pixel cell under pixel (x, y), or 255 for any
     * point off the map. Example: mapCols 10, x 40, y 20 gives cellX 2, cellY 1, byte 5 and shift
     * 2.
     */
    public final int getAttribute(int x, int y)
    {
        if ((x < 0) || (x >= mapWidthPx) || (y < 0) || (y >= mapHeightPx))
        {
            return 255;
        }
        int cellX = x >> 4;
        int cellY = y >> 4;
        int byteIndex = (cellY * mapCols >> 1) + (cellX >> 2);
        int m = (cellX & 0x3) + 1;
        // The leftmost cell of a byte sits in the top two bits, so cell cellX&3 = 0 shifts by 6, 1 by
        // 4, 2 by 2 and 3 by 0.
        int shift = 8 - (m << 1);
        // The & 0x3 drops the sign bits that >> copies in from a negative byte.
        return attributeBits[byteIndex] >> shift & 0x3;
    }

    /**
     * Returns the image for an object image id from the pak file, building it on first use and
     * keeping it in imageCache until reset.
     */
    public static Image loadPakImage(int pakId, int imageId)
    {
        if (pakId == 0)
        {
            return null;
        }
        // Pak ids are stored as tileOffset plus a byte, so slot falls in 1..255 and fits the 256-slot
        // cache. Byte 0 yields null.
        int slot = imageId - tileOffset;
        if (slot <= 0)
        {
            return null;
        }     
        
        if (imageCache[slot] != null)
        {
            return imageCache[slot];
        }
        
        
        if (pakData == null)
        {
            // The pak data is read once and survives reset. Only the first non-zero pakId
            // chooses the file, and later calls index this same data.
            pakData = resourceLoader.readResource("/pak/" + pakId + ".obj");
        }
        // The first 1024 bytes hold one 4-byte offset per slot (256 × 4); -1 marks a slot that has
        // no image.
        int offset = LzRecordStore.readInt(pakData, slot << 2);
        
        
        if (offset == -1)
        {
            imageCache[slot] = null;
        }
        else
        {
        // Offsets count from the end of that table; each record is a 2-byte unsigned length
        // followed by that many image bytes.
        offset += 1024;
        int byteCount = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(pakData, offset));
        offset += 2;
        byte[] imageBytes = new byte[byteCount];
        System.arraycopy(pakData, offset, imageBytes, 0, byteCount);

          // Recoloring uses load mode 8 and colour table 1; the result is cached, so the mode in
          // force at the first call decides how the image looks.
          if (recolorMode > 0)
        {
            SpriteCache.loadMode = 8;
            SpriteCache.setColorMap(GameData.colorTable[1]);
           
        imageCache[slot] = SpriteCache.loadRecoloredImage(imageBytes, 0, byteCount);
            
        }
        else
        {
            imageCache[slot] = Image.createImage(imageBytes, 0, byteCount);
        }
        }
        return imageCache[slot];
    }

    /**
     * Looks up the 16-pixel column holding x; an x off the map returns 0, the same value as an
     * empty entry.
     */
    public final int getFrontTile(int x)
    {
        if ((x < 0) || (x >= mapWidthPx))
        {
            return 0;
        }
        return frontTiles[x >> 4];
    }

    public final int getBackTile(int x)
    {
        if ((x < 0) || (x >= mapWidthPx))
        {
            return 0;
        }
        return backTiles[x >> 4];
    }

    /**
     * Builds and caches the tileset image for tileId. Any exception is swallowed and gives null,
     * and draw treats null as no tile.
     */
    private Image loadImage(int tileId)
    {
        if (tileId <= 0)
        {
            return null;
        }

        if (tileImageCache[tileId] != null)
        {
            return tileImageCache[tileId];
        }

        try
        {   
            // Table of 2-byte unsigned offsets indexed by tileId; 65535 marks a tile that has no
            // image.
            int offset = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(tileImageData, tileId << 1));
            if (offset == 65535)
            {
                tileImageCache[tileId] = null;
            }
            else
            {            
       
            // Offsets count from byte 256 of the data; the record there is a 2-byte length, then
            // the image bytes.
            offset += 256;
            int byteCount = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(tileImageData, offset));
            offset += 2;
            byte[] imageBytes = new byte[byteCount];
            System.arraycopy(tileImageData, offset, imageBytes, 0, byteCount); 
            
            if (recolorMode > 0)
                    {
                        SpriteCache.loadMode = 8;
                        SpriteCache.setColorMap(GameData.colorTable[1]);

                 tileImageCache[tileId] =  SpriteCache.loadRecoloredImage(imageBytes, 0, byteCount);
                    }
                    else
                    {
                 tileImageCache[tileId] = Image.createImage(imageBytes, 0, byteCount);
                    }            
            }         
             
            return tileImageCache[tileId];
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    /**
     * Loads map mapId from /pak/map.bin; an id of 0 returns at once without resetting. On any
     * exception the message is printed and loaded stays false, so draw does nothing.
     */
    public final void loadMap(int mapId)
    {
        if (mapId == 0)
        {
            return;
        }
        byte[] header = new byte[8];
        byte[] sizeBytes = new byte[4];
        byte[] countBytes = new byte[2];

        reset();
        try
        {
            // map.bin holds a 2-byte map count, a 2-byte offset for each map, then the map
            // records; mapOffset is skipped from the end of the offset table.
            InputStream stream = resourceLoader.getClass().getResourceAsStream("/pak/map.bin");
            LzRecordStore.readFully(stream, countBytes);   
            
            int mapCount = LzRecordStore.readShort(countBytes, 0);
            byte[] offsetTable = new byte[mapCount * 2];
            LzRecordStore.readFully(stream, offsetTable);        
            
            int mapOffset = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(offsetTable, mapId * 2));  
            LzRecordStore.skipFully(stream, mapOffset);             
            
            
            LzRecordStore.readFully(stream, header);
            // Header bytes used: 1 tileset id, 3 columns, 4 rows, 5 tile size for both width and
            // height, 6 unsigned object count.
            tilesetId = header[1];
            
            mapCols = header[3];
            mapRows = header[4];
            tileWidth = header[5];
            tileHeight = header[5];
            int objectTotal = LzRecordStore.toUnsignedByte(header[6]);

            // setTileSize computes these sizes again at the end and also sets the bounds. Example:
            // 20 columns, 15 rows and size 32 give 640 × 480 pixels and 40 × 30 cells.
            boundMinX = 0;
            boundMinY = 0;
            mapWidthPx = mapCols * tileWidth;
            mapHeightPx = mapRows * tileHeight;
            cellCols = mapCols * 2;
            cellRows = mapRows * 2;
            halfTileW = (tileWidth / 2);
            halfTileH = (tileWidth / 2); 
       
            LzRecordStore.readFully(stream, sizeBytes);        
            // Each block has a 4-byte prefix: the little-endian decompressed size in bytes 0-1 and
            // the compressed size in bytes 2-3. The first block becomes attributeBits and the
            // second tileLayer, so the read order must match the file.
            int decompressedSize = (LzRecordStore.toUnsignedByte(sizeBytes[1]) << 8) + LzRecordStore.toUnsignedByte(sizeBytes[0]);
            int compressedSize = (LzRecordStore.toUnsignedByte(sizeBytes[3]) << 8) + LzRecordStore.toUnsignedByte(sizeBytes[2]);            
            byte[] block = new byte[compressedSize];
            
            LzRecordStore.readFully(stream, block); 
            attributeBits = new byte[decompressedSize];
            LzRecordStore.decompress(block, compressedSize, attributeBits); 
            
            // One entry per 16-pixel column; they start at zero and are filled through setTile.
            backTiles = new byte[cellCols];
            frontTiles = new byte[cellCols];
           
            LzRecordStore.readFully(stream, sizeBytes);        
            decompressedSize = (LzRecordStore.toUnsignedByte(sizeBytes[1]) << 8) + LzRecordStore.toUnsignedByte(sizeBytes[0]);
            compressedSize = (LzRecordStore.toUnsignedByte(sizeBytes[3]) << 8) + LzRecordStore.toUnsignedByte(sizeBytes[2]);            
            block = new byte[compressedSize];
            
            LzRecordStore.readFully(stream, block); 
            tileLayer = new byte[decompressedSize];
            LzRecordStore.decompress(block, compressedSize, tileLayer);   
        
        
         
            objectCount = 0;
            if (objectTotal > 0)
            {
                block = new byte[objectTotal * 8];      
                LzRecordStore.readFully(stream, block);
                int recordPos = 0;
                for (int objectNo = 0; objectNo < objectTotal; objectNo++)
                {
                    mapObjects[objectCount] = new Item();              
                    // Object records are 8 bytes: image byte, flags, icon, sprite, then two 16-bit
                    // values. tileOffset is added so the id matches loadPakImage. objectTotal is at most
                    // 255, within the 256-slot array.
                    mapObjects[objectCount].imageId = (short)(tileOffset + LzRecordStore.toUnsignedByte(block[recordPos]));
                    mapObjects[objectCount].drawTransform = 0;
                    // Only flag bit 0x4 is read; it sets drawTransform to 2.
                    if ((LzRecordStore.toUnsignedByte(block[(recordPos + 1)]) & 0x4) != 0)
                    {
                        mapObjects[objectCount].drawTransform = 2;
                    }             
                    mapObjects[objectCount].offsetX = (short)block[(recordPos + 2)];
                    mapObjects[objectCount].offsetY = (short)block[(recordPos + 3)];
                    mapObjects[objectCount].worldX = LzRecordStore.readShort(block, recordPos + 4);
                    mapObjects[objectCount].worldY = LzRecordStore.readShort(block, recordPos + 6);                    
                    objectCount += 1;
                    recordPos += 8;
                }
            }
            stream.close();
            
            // tilesetId comes from the header, so each map names the .til file it draws with.
            tileImageData = resourceLoader.readResource("/pak/" + tilesetId + ".til");
            // setTileSize ends in setBounds, which saves the current bounds first. Since reset
            // does not clear them, restoreBounds after a load returns the bounds set before the
            // load.
            setTileSize(tileWidth);            
            
            loaded = true;

        }
        catch (Exception ex)
        {
            System.out.println("ex:" + ex);
        }

    }

    public final void restoreBounds()
    {
        boundLeft = savedBoundLeft;
        boundTop = savedBoundTop;
        boundRight = savedBoundRight;
        boundBottom = savedBoundBottom;
    }

    /**
     * Centres the view on (x, y), unless that passes the right or bottom bound; then the view's
     * far edge sits on that bound. The left and top clamps run last and win when the bounds are
     * smaller than the view. Example: boundRight 640, halfViewportW 88 and x 600 give cameraX 640
     * - 176 = 464; x 50 gives -38, which is clamped to boundLeft.
     */
    public final void centerCamera(int x, int y)
    {
        if (x + halfViewportW >= boundRight)
        {
            cameraX = (x - (x + halfViewportW - boundRight) - halfViewportW);
        }
        else
        {
            cameraX = (x - halfViewportW);
        }

        if (cameraX < boundLeft)
        {
            cameraX = boundLeft;
        }

        if (y + halfViewportH >= boundBottom)
        {
            cameraY = (y - (y + halfViewportH - boundBottom) - halfViewportH);
        }
        else
        {
            cameraY = (y - halfViewportH);
        }

        if (cameraY < boundTop)
        {
            cameraY = boundTop;
        }
    }

    /**
     * Affects only images built after this call; cached images keep their colours until reset.
     */
    public static void setRecolorMode(int mode)
    {
        recolorMode = mode;
    }

    /**
     * Writes a 2-bit value for a cell given in cell units, not pixels. Cells out of range are
     * ignored, and only the low two bits of value are kept. Example: cellX 5 gives i 2 and shift
     * 4, and keepMask clears bits 4-5.
     */
    public final void setAttribute(int cellX, int cellY, byte value)
    {
        if ((cellX < 0) || (cellX >= cellCols) || (cellY < 0) || (cellY >= cellRows))
        {
            return;
        }

        // each byte packs four 2-bit attributes; replace only this cell's two bits
        int i = (cellX & 0x3) + 1;
        int j = i << 1;
        int shift = 8 - j;
        int keepMask = ~(3 << shift);
        byte newByte = (byte)((value & 0x3) << shift | (byte)(attributeBits[(cellY * mapCols >> 1) + (cellX >> 2)] & keepMask));
        attributeBits[((cellY * mapCols >> 1) + (cellX >> 2))] = newByte;
    }

    
    /**
     * Makes tiles size pixels square, recomputes the map's pixel and cell sizes, then sets the
     * camera bounds to the whole map through setBounds.
     */
    private void setTileSize(int size)
    {
        tileWidth = size;
        tileHeight = size;
        boundMinX = 0;
        boundMinY = 0;
        mapWidthPx = (mapCols * tileWidth);
        mapHeightPx = (mapRows * tileHeight);
        cellCols = (mapCols * 2);
        cellRows = (mapRows * 2);
        halfTileW = (tileWidth / 2);
        halfTileH = (tileHeight / 2);
        boundMinX = 0;
        boundMinY = 0;
        mapWidthPx = (mapCols * tileWidth);
        mapHeightPx = (mapRows * tileHeight);
        
        setBounds(boundMinX, boundMinY, mapWidthPx, mapHeightPx);
    }

    /**
     * Saves the current bounds, then sets new ones with the top moved down 3 pixels and the bottom
     * up 3 pixels, each clamped to the map. Example: setBounds(0, 0, 640, 480) on a 640 × 480 map
     * gives left 0, right 640, top 3, bottom 477.
     */
    public final void setBounds(int left, int top, int right, int bottom)
    {
        savedBoundLeft = boundLeft;
        savedBoundTop = boundTop;
        savedBoundRight = boundRight;
        savedBoundBottom = boundBottom;
        boundLeft = left;
        boundRight = right;
        boundTop = (top + 3);
        boundBottom = (bottom - 3);
        
        if (boundLeft <= boundMinX)
        {
            boundLeft = boundMinX;
        }
        if (boundRight >= mapWidthPx)
        {
            boundRight = mapWidthPx;
        }
        if (boundTop <= boundMinY)
        {
            boundTop = boundMinY;
        }
        if (boundBottom >= mapHeightPx)
        {
            boundBottom = mapHeightPx;
        }
    }

    /**
     * Stores both values, narrowed to bytes, for the 16-pixel column under x; an x off the map is
     * ignored.
     */
    public final void setTile(int x, int backTile, int frontTile)
    {
        if ((x < 0) || (x >= mapWidthPx))
        {
            return;
        }
        backTiles[(x >> 4)] = (byte)backTile;
        frontTiles[(x >> 4)] = (byte)frontTile;
    }

    /**
     * Must follow loadMap, because tileWidth is 0 after reset and the division would throw.
     * viewCols counts one extra tile for a partly scrolled first column, and one more when the
     * width is not a whole number of tiles. Example: width 176 with 32-pixel tiles gives 5 + 1 + 1
     * = 7.
     */
    public final void setViewport(int x, int y, int width, int height)
    {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        halfViewportW = (viewWidth / 2);
        // halfViewportH and viewBottom come from the view height.
        halfViewportH = (viewHeight / 2);
        viewRight = (x + width);
        viewBottom = (y + viewHeight);
        viewCols = (viewWidth / tileWidth + 1);
        if ((viewWidth % tileWidth) != 0)
        {
            viewCols += 1;
        }
        viewRows = (viewHeight / tileHeight + 1);
        if ((viewHeight % tileHeight) != 0)
        {
            viewRows += 1;
        }
    }

    /**
     * Draws the visible part of tileLayer at the view shifted by (paramInt1, paramInt2), then
     * rebuilds visibleObjects. If no map is loaded or g is null it returns at once, and
     * visibleObjects keeps its old contents.
     */
    public final void draw(Graphics g, int paramInt1, int paramInt2, boolean animate)
    {
        
        if (!loaded)
        {
            return;
        }

        if (g == null)
        {
            return;
        }

        int cols = mapCols;
        int rows = mapRows;
        byte[] tiles = tileLayer;

        Image image = null;

        int originX = paramInt1 + viewX;
        int originY = paramInt2 + viewY;

        // Tiles are stepped as 32 pixels here: >> 5 picks the first tile and & 0x1F gives the
        // pixel offset inside it. Example: cameraX 70 gives firstCol 2, and drawing starts 6
        // pixels left of the origin.
        int firstCol = cameraX >> 5;
        int firstRow = cameraY >> 5;

        // Capping at the map size keeps rowStart + col within tileLayer's rows.
        int endCol = firstCol + viewCols;
        if (endCol >= cols)
        {
            endCol = cols;
        }

        int endRow = firstRow + viewRows;
        if (endRow >= rows)
        {
            endRow = rows;
        }

        int startX = originX - (cameraX & 0x1F);
        int drawY = originY - (cameraY & 0x1F);
        int rowStart = firstRow * cols;

        // The clip keeps the partial tiles at the edges inside the view rectangle.
        g.setClip(viewX, viewY, viewWidth, viewHeight);

        for (int row = firstRow; (row < endRow) && (drawY < viewBottom); drawY += 32)
        {
            int drawX = startX;

            for (int col = firstCol; (col < endCol) && (drawX < viewRight); drawX += 32)
            {
                int tileId = LzRecordStore.toUnsignedByte(tiles[(rowStart + col)]);
                // Id 0 is empty; a tile whose base image cannot be built is skipped, even when
                // animating.
                if ((tileId > 0) && ((image = loadImage(tileId)) != null))
                {
                    // When animating, ids 1..10 are drawn with the image animOffset ids higher; at
                    // offset 0 the base image is used.
                    if ((animate) && (tileId <= 10))
                    {
                     image = loadImage(tileId + animOffset);
                    }
                    g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                col++;
            }
     
            rowStart += cols;
            row++;
        }
        // animOffset advances only on draws made while FramePacer.frameCount is even.
        if (animate) if (nokia20.FramePacer.frameCount % 2 == 0)
                {
                    animOffset += 10;
                    if (animOffset > 20)
                        animOffset = 0;
                }
        // The parameters are reused here. An object is visible when worldX lies strictly within the
        // view widened by 64 pixels on each side.
        paramInt1 = this.cameraX - 64;
        paramInt2 = this.cameraX + this.viewWidth + 64;
        this.visibleObjectCount = 0;
        
        // i counts down, but objectCount - i walks the objects from first to last, so
        // visibleObjects keeps load order. Only worldX is tested: with cameraX 100 and viewWidth
        // 176, objects at worldX 37..339 are kept, whatever their worldY.
        for (int i = this.objectCount; i > 0; i--) {
            
        Item item = this.mapObjects[(this.objectCount - i)];
        if ((item.worldX > paramInt1) && (item.worldX < paramInt2))
            {
                this.visibleObjects[this.visibleObjectCount] = item;
                this.visibleObjectCount++;
            }
        }
    }

}
