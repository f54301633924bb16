package DalneRex;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import nokia20.LzRecordStore;

public final class TileMap
{
    public int viewportX;
    public int cameraX;
    public int cameraY;  
    public int boundTop;
    public int boundBottom;
    public static int tileOffset = 768;
       
    public int viewX;
    public int viewY;
    public int viewWidth;

    private Image[] tileImageCache;
    private static SpriteCache scaler;
    public byte[] tileImageData;
    private static GameData gameContext;
    public int tileWidth;
    public int tileHeight;
    public int tilesetId;
    public static int scaleMode = 0;
    public int mapCols;
    public int mapRows;
    private byte[] tileLayer; 
    public int viewRight;
    public int viewBottom;
    public int halfViewportW;
    public int halfViewportH;   
    private static LzRecordStore resourceLoader;
    public byte[] backTiles;
    public byte[] frontTiles;
    public byte[] attributeBits;
    private static byte[] pakData;
    private static Image[] imageCache = new Image[256];
    private boolean loaded;
    
    
    public int boundLeft;
    public int boundRight;   
    public int mapWidthPx;
    public int mapHeightPx;
    public int tileBytesWide;
    public int tileBytesHigh;
    public int halfTileW;
    public int halfTileH;
    public int boundMinX;
    public int boundMinY;
    
    public static int viewCols;
    public static int viewRows;    
    public int savedClipLeft;
    public int savedClipRight;
    public int savedClipTop;
    public int savedClipBottom;

    private Item[] mapObjects;
    private int objectCount;
    public Item[] visibleObjects;
    public int visibleObjectCount;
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
     * These fields are static, so the last init call sets them for every TileMap.
     */
    public final void init(LzRecordStore paramLzRecordStore, SpriteCache paramSpriteCache, GameData paramGameData)
    {
        resourceLoader = paramLzRecordStore;
        scaler = paramSpriteCache;
        gameContext = paramGameData;
        scaleMode = 0;

        reset();
    }

    /**
     * The image cache is static, so clearing it affects every TileMap. pakData and tileImageData
     * are kept.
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

        viewX = viewY = viewWidth = viewportX = halfViewportW = halfViewportH = 0;
        cameraX = cameraY = 0;

        try
        {
            // Collects and pauses briefly so freed images can be reclaimed before the next load
            // allocates. An interruption is ignored.
            System.gc();
            Thread.sleep(50L);
        }
        catch (Exception ex)
        {
        }
    }

    public final int getAttribute(int paramInt1, int paramInt2)
    {
        // Points off the map return 255, which no 2-bit attribute can equal, so callers can tell
        // it apart from 0 to 3.
        if ((paramInt1 < 0) || (paramInt1 >= mapWidthPx) || (paramInt2 < 0) || (paramInt2 >= mapHeightPx))
        {
            return 255;
        }
        int i = paramInt1 >> 4;
        int j = paramInt2 >> 4;
        // Attributes take 2 bits per 16-pixel cell, four cells per byte, and a row of cells takes
        // mapCols/2 bytes. Example: x=80, y=48 gives cell (5,3), which is byte 3*mapCols/2 + 1.
        int k = (j * mapCols >> 1) + (i >> 2);
        int m = (i & 0x3) + 1;
        // The leftmost cell of a byte sits in the top two bits, so cell i&3 = 0 shifts by 6, 1 by
        // 4, 2 by 2 and 3 by 0.
        int n = 8 - (m << 1);
        return attributeBits[k] >> n & 0x3;
    }

    public static Image loadPakImage(int paramInt1, int paramInt2)
    {
        if (paramInt1 == 0)
        {
            return null;
        }
        // Pak ids are stored as tileOffset plus a byte, so i falls in 1..255 and fits the 256-slot
        // cache. Byte 0 yields null.
        int i = paramInt2 - tileOffset;
        if (i <= 0)
        {
            return null;
        }     
        
        if (imageCache[i] != null)
        {
            return imageCache[i];
        }
        
        
        if (pakData == null)
        {
            // The pak data is read once and survives reset. Only the first non-zero paramInt1
            // chooses the file, and later calls index this same data.
            pakData = resourceLoader.readResource("/pak/" + paramInt1 + ".obj");
        }
        int k = i;
        // The header is 256 four-byte offsets (1024 bytes). -1 marks an absent image, whose slot
        // stays null and is looked up again on every call.
        int j = LzRecordStore.readInt(pakData, k << 2);
        
        
        if (j == -1)
        {
            imageCache[i] = null;
        }
        else
        {
        // Offsets count from the end of the header. Each entry is a 2-byte length followed by that
        // many image bytes.
        j += 1024;
        int m = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(pakData, j));
        j += 2;
        byte[] arrayOfByte = new byte[m];
        System.arraycopy(pakData, j, arrayOfByte, 0, m);

          if (scaleMode > 0)
        {
            SpriteCache.loadMode = 8;
            SpriteCache.setColorMap(GameData.colorTable[1]);
           
        imageCache[i] = SpriteCache.loadRecoloredImage(arrayOfByte, 0, m);
            
        }
        else
        {
            imageCache[i] = Image.createImage(arrayOfByte, 0, m);
        }
        }
        return imageCache[i];
    }

    public final int getFrontTile(int paramInt)
    {
        if ((paramInt < 0) || (paramInt >= mapWidthPx))
        {
            return 0;
        }
        // Indexed by 16-pixel column. The arrays hold mapCols*2 entries, two per tile when tiles
        // are 32 pixels wide.
        int i = paramInt >> 4;
        return frontTiles[i];
    }

    public final int getBackTile(int paramInt)
    {
        if ((paramInt < 0) || (paramInt >= mapWidthPx))
        {
            return 0;
        }
        int i = paramInt >> 4;
        return backTiles[i];
    }

    private Image loadImage(int paramInt)
    {
        if (paramInt <= 0)
        {
            return null;
        }

        if (tileImageCache[paramInt] != null)
        {
            return tileImageCache[paramInt];
        }

        try
        {   
            // These are 2-byte offsets counted from the end of a 256-byte header, and 65535 marks
            // an empty tile. An exception leaves the slot null, so the read is retried on the next
            // call.
            int j = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(tileImageData, paramInt << 1));
            if (j == 65535)
            {
                tileImageCache[paramInt] = null;
            }
            else
            {            
       
            j += 256;
            int k = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(tileImageData, j));
            j += 2;
            byte[] arrayOfByte = new byte[k];
            System.arraycopy(tileImageData, j, arrayOfByte, 0, k); 
            
            if (scaleMode > 0)
                    {
                        SpriteCache.loadMode = 8;
                        SpriteCache.setColorMap(GameData.colorTable[1]);

                 tileImageCache[paramInt] =  SpriteCache.loadRecoloredImage(arrayOfByte, 0, k);
                    }
                    else
                    {
                 tileImageCache[paramInt] = Image.createImage(arrayOfByte, 0, k);
                    }            
            }         
             
            return tileImageCache[paramInt];
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public final void loadMap(int paramInt)
    {
        if (paramInt == 0)
        {
            return;
        }
        byte[] arrayOfByte1 = new byte[8];
        byte[] arrayOfByte2 = new byte[4];
        byte[] arrayOfByte3 = new byte[2];

        // reset runs first, so a load that throws leaves loaded false and draw does nothing.
        reset();
        try
        {
            InputStream localInputStream = resourceLoader.getClass().getResourceAsStream("/pak/map.bin");
            LzRecordStore.readFully(localInputStream, arrayOfByte3);   
            
            int i = (short)LzRecordStore.readShort(arrayOfByte3, 0);
            byte[] arrayOfByte4 = new byte[i * 2];
            LzRecordStore.readFully(localInputStream, arrayOfByte4);        
            
            // Offsets count from the end of the offset table. Map id 0 returned early, so entry 0
            // is never read.
            int j = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(arrayOfByte4, paramInt * 2));  
            LzRecordStore.skipFully(localInputStream, j);             
            
            
            LzRecordStore.readFully(localInputStream, arrayOfByte1);
            // Header bytes are [1] tileset, [3] columns, [4] rows, [5] tile size for both width
            // and height, and [6] object count read unsigned. Columns and rows are signed, so
            // values above 127 turn negative.
            tilesetId = arrayOfByte1[1];
            
            mapCols = arrayOfByte1[3];
            mapRows = arrayOfByte1[4];
            tileWidth = arrayOfByte1[5];
            tileHeight = arrayOfByte1[5];
            int m = LzRecordStore.toUnsignedByte(arrayOfByte1[6]);

            boundMinX = 0;
            boundMinY = 0;
            mapWidthPx = mapCols * tileWidth;
            mapHeightPx = mapRows * tileHeight;
            tileBytesWide = mapCols * 2;
            tileBytesHigh = mapRows * 2;
            halfTileW = (tileWidth / 2);
            halfTileH = (tileWidth / 2); 
       
            LzRecordStore.readFully(localInputStream, arrayOfByte2);        
            // Each compressed block starts with little-endian 16-bit decompressed and compressed
            // sizes, capped at 65535. The first block holds attributes, the second the tile layer.
            int decompressedSize = (LzRecordStore.toUnsignedByte(arrayOfByte2[1]) << 8) + LzRecordStore.toUnsignedByte(arrayOfByte2[0]);
            int compressedSize = (LzRecordStore.toUnsignedByte(arrayOfByte2[3]) << 8) + LzRecordStore.toUnsignedByte(arrayOfByte2[2]);            
            byte[] arrayOfByte5 = new byte[compressedSize];
            
            LzRecordStore.readFully(localInputStream, arrayOfByte5); 
            attributeBits = new byte[decompressedSize];
            LzRecordStore.decompress(arrayOfByte5, compressedSize, attributeBits); 
            
            backTiles = new byte[tileBytesWide];
            frontTiles = new byte[tileBytesWide];
           
            LzRecordStore.readFully(localInputStream, arrayOfByte2);        
            decompressedSize = (LzRecordStore.toUnsignedByte(arrayOfByte2[1]) << 8) + LzRecordStore.toUnsignedByte(arrayOfByte2[0]);
            compressedSize = (LzRecordStore.toUnsignedByte(arrayOfByte2[3]) << 8) + LzRecordStore.toUnsignedByte(arrayOfByte2[2]);            
            arrayOfByte5 = new byte[compressedSize];
            
            LzRecordStore.readFully(localInputStream, arrayOfByte5); 
            tileLayer = new byte[decompressedSize];
            LzRecordStore.decompress(arrayOfByte5, compressedSize, tileLayer);   
        
        
         
            objectCount = 0;
            if (m > 0)
            {
                arrayOfByte5 = new byte[m * 8];      
                LzRecordStore.readFully(localInputStream, arrayOfByte5);
                int n = 0;
                for (int i1 = 0; i1 < m; i1++)
                {
                    mapObjects[objectCount] = new Item();              
                    // Object records are 8 bytes: image byte, flags, icon, sprite, then two 16-bit
                    // values. tileOffset is added so the id matches loadPakImage. m is at most
                    // 255, within the 256-slot array.
                    mapObjects[objectCount].imageId = (short)(tileOffset + LzRecordStore.toUnsignedByte(arrayOfByte5[n]));
                    mapObjects[objectCount].drawTransform = 0;
                    // Only flag bit 0x4 is read; it sets drawTransform to 2.
                    if ((LzRecordStore.toUnsignedByte(arrayOfByte5[(n + 1)]) & 0x4) != 0)
                    {
                        mapObjects[objectCount].drawTransform = 2;
                    }             
                    mapObjects[objectCount].offsetX = (short)arrayOfByte5[(n + 2)];
                    mapObjects[objectCount].offsetY = (short)arrayOfByte5[(n + 3)];
                    mapObjects[objectCount].startValue = (short)LzRecordStore.readShort(arrayOfByte5, n + 4);
                    mapObjects[objectCount].endValue = (short)LzRecordStore.readShort(arrayOfByte5, n + 6);                    
                    objectCount += 1;
                    n += 8;
                }
            }
            localInputStream.close();
            
            tileImageData = resourceLoader.readResource("/pak/" + tilesetId + ".til");
            setTileSize(tileWidth);            
            
            loaded = true;

        }
        catch (Exception localException)
        {
            System.out.println("ex:" + localException);
        }

    }

    /**
     * Restores the bounds captured by the last setBounds call.
     */
    public final void saveClip()
    {
        boundLeft = savedClipLeft;
        boundTop = savedClipTop;
        boundRight = savedClipRight;
        boundBottom = savedClipBottom;
    }

    public final void centerCamera(int paramInt1, int paramInt2)
    {
        // Near the right bound, the view's right edge is pinned to boundRight. For x=300, half 88
        // and bound 320, cameraX is 144, which is 320 - 176.
        if (paramInt1 + halfViewportW >= boundRight)
        {
            cameraX = (paramInt1 - (paramInt1 + halfViewportW - boundRight) - halfViewportW);
        }
        else
        {
            cameraX = (paramInt1 - halfViewportW);
        }

        // The low clamp runs last, so when the bounded area is narrower than the view the left
        // bound wins.
        if (cameraX < boundLeft)
        {
            cameraX = boundLeft;
        }

        if (paramInt2 + halfViewportH >= boundBottom)
        {
            cameraY = (paramInt2 - (paramInt2 + halfViewportH - boundBottom) - halfViewportH);
        }
        else
        {
            cameraY = (paramInt2 - halfViewportH);
        }

        if (cameraY < boundTop)
        {
            cameraY = boundTop;
        }
    }

    public static void setScaleMode(int paramInt)
    {
        scaleMode = paramInt;
    }

    public final void setAttribute(int paramInt1, int paramInt2, byte paramByte)
    {
        // Coordinates here are cell indices, not pixels as in getAttribute.
        if ((paramInt1 < 0) || (paramInt1 >= tileBytesWide) || (paramInt2 < 0) || (paramInt2 >= tileBytesHigh))
        {
            return;
        }

        // each byte packs four 2-bit attributes; replace only this cell's two bits
        int i = (paramInt1 & 0x3) + 1;
        int j = i << 1;
        int k = 8 - j;
        int m = ~(3 << k);
        byte n = (byte)((paramByte & 0x3) << k | (byte)(attributeBits[(paramInt2 * mapCols >> 1) + (paramInt1 >> 2)] & m));
        attributeBits[((paramInt2 * mapCols >> 1) + (paramInt1 >> 2))] = n;
    }

    
    private void setTileSize(int paramInt)
    {
        tileWidth = paramInt;
        tileHeight = paramInt;
        boundMinX = 0;
        boundMinY = 0;
        mapWidthPx = (mapCols * tileWidth);
        mapHeightPx = (mapRows * tileHeight);
        tileBytesWide = (mapCols * 2);
        tileBytesHigh = (mapRows * 2);
        halfTileW = (tileWidth / 2);
        halfTileH = (tileHeight / 2);
        boundMinX = 0;
        boundMinY = 0;
        mapWidthPx = (mapCols * tileWidth);
        mapHeightPx = (mapRows * tileHeight);
        
        setBounds(boundMinX, boundMinY, mapWidthPx, mapHeightPx);
    }

    public final void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
        // Only one set of previous bounds is kept, and a second call overwrites it. Top and bottom
        // are pulled in by 3 pixels before clamping to the map.
        savedClipLeft = boundLeft;
        savedClipTop = boundTop;
        savedClipRight = boundRight;
        savedClipBottom = boundBottom;
        boundLeft = paramInt1;
        boundRight = paramInt3;
        boundTop = (paramInt2 + 3);
        boundBottom = (paramInt4 - 3);
        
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

    public final void setTile(int paramInt1, int paramInt2, int paramInt3)
    {
        if ((paramInt1 < 0) || (paramInt1 >= mapWidthPx))
        {
            return;
        }
        backTiles[(paramInt1 >> 4)] = (byte)paramInt2;
        frontTiles[(paramInt1 >> 4)] = (byte)paramInt3;
    }

    public final void setViewport(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
        viewX = paramInt1;
        viewY = paramInt2;
        viewWidth = paramInt3;
        viewportX = paramInt4;
        halfViewportW = (viewWidth / 2);
        // viewportX holds the view height, so halfViewportH and viewBottom come from it.
        halfViewportH = (viewportX / 2);
        viewRight = (paramInt1 + paramInt3);
        viewBottom = (paramInt2 + viewportX);
        // tileWidth must be non-zero, so call this after loadMap. Width 176 with 32-pixel tiles
        // gives 5 + 1 + 1 = 7 columns, covering partly shown tiles at both edges.
        viewCols = (viewWidth / tileWidth + 1);
        if ((viewWidth % tileWidth) != 0)
        {
            viewCols += 1;
        }
        viewRows = (viewportX / tileHeight + 1);
        if ((viewportX % tileHeight) != 0)
        {
            viewRows += 1;
        }
    }

    public final void draw(Graphics paramGraphics, int paramInt1, int paramInt2, boolean paramBoolean)
    {
        
        if (!loaded)
        {
            return;
        }

        if (paramGraphics == null)
        {
            return;
        }

        int k = mapCols;
        int m = mapRows;
        byte[] arrayOfByte = tileLayer;

        Image localImage = null;

        int j1 = paramInt1 + viewX;
        int n = paramInt2 + viewY;

        // The tile layer is stepped on a fixed 32-pixel grid, whatever tileWidth is. The first
        // tile is camera/32, and drawing starts left of the view by the remainder: cameraX=70
        // gives column 2, drawn 6 pixels left of the view origin.
        int i1 = cameraX >> 5;
        int i2 = cameraY >> 5;

        int i3 = i1 + viewCols;
        if (i3 >= k)
        {
            i3 = k;
        }

        int i4 = i2 + viewRows;
        if (i4 >= m)
        {
            i4 = m;
        }

        int i5 = j1 - (cameraX & 0x1F);
        int i6 = n - (cameraY & 0x1F);
        int i7 = i2 * k;

        paramGraphics.setClip(viewX, viewY, viewWidth, viewportX);

        for (int i8 = i2; (i8 < i4) && (i6 < viewBottom); i6 += 32)
        {
            int i9 = i5;

            for (int i10 = i1; (i10 < i3) && (i9 < viewRight); i9 += 32)
            {
                int i11 = LzRecordStore.toUnsignedByte(arrayOfByte[(i7 + i10)]);
                // Tile byte 0 means empty and is skipped.
                if ((i11 > 0) && ((localImage = loadImage(i11)) != null))
                {
                    // Tile ids 1 to 10 animate, but the base id must load before id + animOffset
                    // is swapped in.
                    if ((paramBoolean) && (i11 <= 10))
                    {
                     localImage = loadImage(i11 + animOffset);
                    }
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    paramGraphics.drawImage(localImage, i9, i6, 20);
                }
                i10++;
            }
     
            i7 += k;
            i8++;
        }
        // animOffset grows by 10 on even frames and wraps to 0 once past 20. From its start of 2
        // it goes 12, then 0, then cycles 0, 10, 20.
        if (paramBoolean) if (nokia20.FramePacer.frameCount % 2 == 0)
                {
                    animOffset += 10;
                    if (animOffset > 20)
                        animOffset = 0;
                }
        // The parameters are reused here. An object is visible when startValue, taken as an x
        // position, lies strictly within the view widened by 64 pixels on each side.
        paramInt1 = this.cameraX - 64;
        paramInt2 = this.cameraX + this.viewWidth + 64;
        this.visibleObjectCount = 0;
        
        for (int i = this.objectCount; i > 0; i--) {
            
        Item localItem = this.mapObjects[(this.objectCount - i)];
        if ((localItem.startValue > paramInt1) && (localItem.startValue < paramInt2))
            {
                this.visibleObjects[this.visibleObjectCount] = localItem;
                this.visibleObjectCount++;
            }
        }
    }

}
