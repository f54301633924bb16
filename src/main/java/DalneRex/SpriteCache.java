/*
 * Loads and caches images and multi-part sprite frames from the resources of the record store, and
 * draws them through the ScreenHelper. Images come from 128-entry chunk files (/imageN.bin, or
 * /pak/imgN.bin for ids at or above pakImageStart), with a separate per-id PNG as fallback. Plain
 * images go into cachedImages, while recolored or alpha variants fill up to three slots per id in
 * imageBanks, keyed by the color adjust or alpha in force at load time. Sprites come from
 * /pak/N.chr files holding a rectangle table, per-frame part lists and an embedded PNG sheet, and
 * are cached in frames or in frameBanks variant slots. All state is static: attach must run before
 * any load or draw, and setColorAdjust and setColorMap must be set before a variant load, because
 * loadRecoloredImage reads them together with loadMode.
 */
package DalneRex;

import javax.microedition.lcdui.Image;

public final class SpriteCache
{
    /**
     * Mode 4 uses these as percent scales and mode 1 as offsets, and the variant lookups compare
     * them, so set them before asking for a tinted image or sprite.
     */
    public static void setColorAdjust(int red, int green, int blue)
    {
        SpriteCache.red = red;
        SpriteCache.green = green;
        SpriteCache.blue = blue;
    }

    /**
     * Rows are [palette index, r, g, b] for mode 2 and [old rgb, new rgb] for mode 8.
     */
    public static void setColorMap(int[][] map)
    {
        colorMap = map;
    }

    /**
     * Stores the record store and graphics in static fields, empties the image, variant, sprite
     * and chunk caches, then requests a garbage collection and pauses 50 ms.
     */
    public final void attach(nokia20.LzRecordStore file, nokia20.ScreenHelper graphics)
    {
        resetWith(file, graphics, 2);
    }

    private void resetWith(nokia20.LzRecordStore file, nokia20.ScreenHelper graphics, int maxBank)
    {
        store = file;
        SpriteCache.graphics = graphics;
        for(int i = 0; i < cachedImages.length; i++)
        {
            cachedImages[i] = null;
            imageBanks[i] = null;
        }

        clearAllFrames();
        for(int i = 0; i < imageChunks.length; i++)
            imageChunks[i] = null;

        for(int i = 0; i < pakChunks.length; i++)
            pakChunks[i] = null;

        try
        {
            System.gc();
            Thread.sleep(50L);
        }
        catch(Exception ex) { }

        return;
    }

    /**
     * Drops plain and variant images and the CRC table, which loadRecoloredImage rebuilds on
     * demand; loaded chunk data and sprites stay cached.
     */
    public final void clearAllImages()
    {
        for(int i = cachedImages.length - 1; i >= 0; i--)
        {
            cachedImages[i] = null;
            if (imageBanks[i] != null)
            {
                for(int p = 0; p < imageBanks[i].variantCount; p++)
                {
                    imageBanks[i].images[p] = null;
                }
                imageBanks[i] = null;
            }
        }

        crcTable = null;
    }

    final void clearAllFrames()
    {
        for(int i = 0; i < frames.length; i++)
            clearFrame(i);
    }

    /**
     * Empties the plain sprite and every variant of one sprite number. The variant objects stay in
     * frameBanks, but once frameCounts is reset to 0, loadFrame no longer looks at them and fills
     * slot 0 next. A negative index is ignored.
     */
    static void clearFrame(int index)
    {
        if (index < 0) {
            return;
        }
        if (frames[index] != null) {
            frames[index].partCount = 0;
            frames[index].partRects = null;
            for (int p = 0; p < frames[index].frameCount; p++) {
                frames[index].framePartIds[p] = null;
                frames[index].framePartXs[p] = null;
                frames[index].framePartYs[p] = null;
            }
            frames[index].frameCount = 0;
            frames[index].framePartIds = null;
            frames[index].framePartXs = null;
            frames[index].framePartYs = null;
            frames[index].sheet = null;
            frames[index] = null;
        }
        
        Sprite frame;
        for (int p = 0; p < frameCounts[index]; p++) {
            if ((frame = frameBanks[p][index]) != null) {
                frame.partCount = 0;
                frame.partRects = null;
                for (int d = 0; d < frame.frameCount; d++) {
                    frame.framePartIds[d] = null;
                    frame.framePartXs[d] = null;
                    frame.framePartYs[d] = null;
                }
                frame.frameCount = 0;
                frame.framePartIds = null;
                frame.framePartXs = null;
                frame.framePartYs = null;
                frame.sheet = null;
            }
        }
        frameCounts[index] = 0;
    }

    public final Image getTintedImage(int imageId, int variantMode)
    {
        return loadCachedImage(imageId, variantMode, 0);
    }

    /**
     * Entries at or above pakImageStart come from /pak/imgN.bin and the rest from /imageN.bin,
     * with 128 entries per chunk. For example, imageId=500 gives pak chunk ((500-384)>>7)+1 = 1, entry
     * 116, and imageId=200 gives chunk 1+(200>>7) = 2, entry 72.
     */
    public final Image getImage(int imageId)
    {
        // Id 0 and negative ids never load.
        if(imageId <= 0)
            return null;
        if(cachedImages[imageId] != null)
            return cachedImages[imageId];
        // On any failure the slot is left null and null is returned, so a later call tries again.
        try
        {
            if(imageId >= pakImageStart)
            {
                int chunkNo = ((imageId - pakImageStart) >> 7) + 1;
                if (pakChunks[chunkNo] == null) {
                    pakChunks[chunkNo] = store.readResource(new StringBuffer().append("/pak/img").append(chunkNo).append(".bin").toString());
                }
                byte[] data = pakChunks[chunkNo];
                int entry = (imageId - pakImageStart) & 0x7f;
                // The chunk starts with a byte count and a short, read from the same first two
                // bytes, and headerLen = short*2+2. Offsets are shorts at 2+2*entry, so that entry spans
                // [start, end) after the header. For example, a short of 5 gives headerLen 12.
                int count = nokia20.LzRecordStore.toUnsignedByte(data[0]);
                int headerLen = (nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 0)) << 1) + 2;
                int start = nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 2 + (entry << 1)));
                int end = nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 2 + ((entry + 1) << 1)));
                int length = end - start;
                int srcPos = headerLen + start;
                // An empty or out-of-range pak entry falls through to the /image chunk path with
                // the same chunkNo.
                if (length > 0 && entry < count)
                {
                    byte[] result = new byte[length];
                    System.arraycopy(pakChunks[chunkNo], srcPos, result, 0, result.length);
                    cachedImages[imageId] = Image.createImage(result, 0, result.length);
                    return cachedImages[imageId];
                }
            }
            // The chunk number is recomputed from the whole id, so a pak id that falls through
            // uses 1+(id>>7); for example, 500 gives chunk 4. Ids 0 to 383 map to chunks 1 to 3.
            int chunkNo = 1 + (imageId >> 7);
            if (imageChunks[chunkNo] == null) {
                imageChunks[chunkNo] = store.readResource(new StringBuffer().append("/image").append(chunkNo).append(".bin").toString());
            }

            byte[] data = imageChunks[chunkNo];
            int entry = imageId & 0x7f;
            int count = nokia20.LzRecordStore.toUnsignedByte(data[0]);
            int headerLen = (nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 0)) << 1) + 2;
            int start = nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 2 + (entry << 1)));
            int end = nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 2 + ((entry + 1) << 1)));
            int length = end - start;
            int srcPos = headerLen + start;
            if (length > 0 && entry < count)
            {
                byte[] result = new byte[length];
                System.arraycopy(data, srcPos, result, 0, result.length);
                cachedImages[imageId] = Image.createImage(result, 0, result.length);
            }
            else
            {
                // An empty or out-of-range entry loads a separate PNG resource named after the id,
                // for example /image/200.png.
                cachedImages[imageId] = Image.createImage(
                        new StringBuffer().append("/image/").append(imageId).append(".png").toString());
            }
            return cachedImages[imageId];
        }
        catch (Exception ex)
        {
            cachedImages[imageId] = null;
        }
        return null;
    }

    /**
     * Does what clearAllImages does, for one id; ids outside cachedImages are ignored.
     */
    public static void clearImage(int index)
    {
        if(index < 0 || index >= cachedImages.length)
            return;
        cachedImages[index] = null;
        if (imageBanks[index] != null)
        {
            for(int j = 0; j < imageBanks[index].variantCount; j++)
            {
                imageBanks[index].images[j] = null;
            }
            imageBanks[index] = null;
        }
    }

    /**
     * Recolors an indexed PNG by editing its PLTE chunk according to loadMode, recomputing that
     * chunk's CRC and decoding the result. The caller's array is changed in place. Returns null
     * for null or one-byte input, when no PLTE tag is found, or on any exception.
     */
    public static Image loadRecoloredImage(byte[] data, int start, int end)
    {
        if (data == null || data.length <= 1)
        {
            return null;
        }
        if (crcTable == null) {
            buildCrcTable();
        }
        try
        {
            int plteStart;
            String[] plteTag = new String[]{"50", "4c", "54", "45"};
            plteStart = 0;
            int i = 0;
            //palette chunk tag search
            for (byte j = 0; j < 10; j++) {
                // Matches the four bytes of the PNG chunk type PLTE; a match at offset 0 is
                // treated the same as no match.
                for (i = start; i < end; i++) {
                    String s = Integer.toHexString(data[i]);
                    if(s.equals(plteTag[0]) && Integer.toHexString(data[i+1]).equals(plteTag[1]) && Integer.toHexString(data[i+2]).equals(plteTag[2]) && Integer.toHexString(data[i+3]).equals(plteTag[3])) {
                        plteStart = i;
                        break;
                    }
                }
            }

            if (plteStart == 0) {
                return null;
            }
            // Steps back to the chunk's 4-byte big-endian length, which comes before the type;
            // length/3 is the entry count, so 48 gives 16 colors.
            plteStart -= 4;

            int pos = plteStart;
            int rgbLength = ((data[pos] << 24) & ~0xffffff) | ((data[pos+1] << 16) & 0xff0000) | ((data[pos+2] << 8) & 0xff00) | (data[pos+3] & 0xff);
            pos += 4;
            int[] rgb = new int[rgbLength / 3];

            // Skips the type so that pos points at the first RGB triple.
            pos += 4;
            int rgbCount = 0;
            while (rgbCount < rgb.length)
            {
                rgb[rgbCount] = 0;
                rgb[rgbCount] = (data[pos+0] & 0xff) << 16;
                rgb[rgbCount] |= (data[pos+1] & 0xff) << 8;
                rgb[rgbCount] |= (data[pos+2] & 0xff);

                pos += 3;
                rgbCount++;
            }
            int ir, ig, j, iX;
            // Only one branch runs, tested in the order 4, 2, 8, 1.
            if((loadMode & 4) != 0)
            {
                for (iX = 0; iX < rgb.length; iX++)
                {
                    int r, g, b;
                    b = (rgb[iX]& 0x000000ff);
                    g = (rgb[iX]& 0x0000ff00) >> 8;
                    r = (rgb[iX]& 0x00ff0000) >> 16;
                    // Each channel is scaled by a percentage and capped at 250; for example, 200
                    // with red 150 gives 300, capped to 250.
                    r = r * red /100;
                    g = g * green /100;
                    b = b * blue /100;
                    if(r > 250) r=250;
                    if(g > 250) g=250;
                    if(b > 250) b=250;
                    rgb[iX] = (r << 16) | (g << 8) | b;
                }
            }
            else if((loadMode & 2) != 0)   // recolour from a table
            {
                // The whole map is skipped when the first row's palette index is negative.
                if(colorMap != null && colorMap[0][0] >= 0)
                {
                    j = colorMap.length;
                    //colorMap[x][0]: palette entry, [x][1]..[x][3]: new color
                    for (iX = 0; iX < j; iX++)
                    {
                        rgb[colorMap[iX][0]] = nokia20.ScreenHelper.rgb(colorMap[iX][1], colorMap[iX][2], colorMap[iX][3]);
                    }
                }
            }
            else if((loadMode & 8) != 0)   // colour replacement
            {
                if(colorMap != null)
                {
                    iX = 0;
                    j  = colorMap.length;
                    // Each palette color takes the new color of the first matching row; iX counts
                    // replacements, and the scan stops once they exceed the row count.
                    for(ir = 0; ir < rgb.length; ir++)
                    {
                        for(ig = 0; ig < j; ig++)
                        {
                            if(rgb[ir] == colorMap[ig][0])
                            {
                                rgb[ir] = colorMap[ig][1];
                                iX++;
                                break;
                            }
                        }
                        if(iX > j) break;
                    }
                }
            }
            else if((loadMode & 1) != 0)
            {  // grayscale
                for (iX = 0; iX < rgb.length; iX++)
                {
                    int R = 0, G = 0, B = 0;
                    int sum = 0;
                    int r, g, b;
                    // Grayscale is normally computed with the NTSC weights, as follows.
                    //Y = (77R + 151G + 28B) / 255 = 0.302R + 0.592G + 0.109B
                    b = (rgb[iX]& 0x000000ff);
                    g = (rgb[iX]& 0x0000ff00) >> 8;
                    r = (rgb[iX]& 0x00ff0000) >> 16;
                    // Weights of 30/59/11 percent give the gray level, and red, green and blue are
                    // then added as offsets clamped to 0..255; for example, (200,100,50) gives
                    // 60+59+5 = 124, and red 20 makes R 144.
                    r = r * 30 /100;
                    g = g * 59 /100;
                    b = b * 11 /100;
                    sum = r +g +b;
                    rgb[iX] = (sum << 16) | (sum << 8) | sum;
                    R = (rgb[iX]& 0x00ff0000) >> 16;
                    G = (rgb[iX]& 0x0000ff00) >> 8;
                    B = (rgb[iX]& 0x000000ff);
                    R = R + red;
                    G = G + green;
                    B = B + blue;
                    if(R >= 255) R = 255;
                    if(R <= 0) R= 0;
                    if(G >= 255) G = 255;
                    if(G <= 0) G= 0;
                    if(B >= 255) B = 255;
                    if(B <= 0) B= 0;
                    rgb[iX] = (R << 16) | (G << 8) | B;
                }
            }
            // After this loop pos points just past the palette data, where the chunk CRC belongs.
            pos = plteStart + 4 + 4;
            i = 0;
            while (i < rgb.length)
            { // write the colours back
                data[pos] = (byte)(rgb[i] >> 16);
                data[pos + 1] = (byte)(rgb[i] >> 8);
                data[pos + 2] = (byte)rgb[i];
                pos += 3;
                i++;
            }

            //chunk CRC over type and palette data
            long crc = crc32(data, plteStart + 4, plteStart + 4 + 4 + rgb.length * 3);
            // The CRC is stored big-endian in the four bytes after the palette, as the PNG format
            // requires.
            data[pos+0] = (byte)((crc >> 24) & 0xff);
            data[pos+1] = (byte)((crc >> 16) & 0xff);
            data[pos+2] = (byte)((crc >> 8) & 0xff);
            data[pos+3] = (byte)(crc & 0xff);
            return Image.createImage(data, start, end);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Builds the 256-entry table for the reflected CRC-32 polynomial 0xedb88320 used by PNG.
     */
    private static void buildCrcTable()
    {
        crcTable = new long[256];
        for (int n = 0; n < 256; n++)
        {
            long c = n;
            for (int k = 0; k < 8; k++)
            {
                if ((c & 1) == 1)
                {
                    c = 0xedb88320L ^ c >> 1;
                }
                else
                {
                    c >>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Table-driven CRC-32 over buffer[start..end), starting from all ones and inverted at the end;
     * crcTable must already be built.
     */
    private static int crc32(byte[] buffer, int start, int end)
    {
        long c = 0xffffffffL;
        for (int n = start; n < end; n++)
        {
            c = crcTable[(int)((c ^ buffer[n]) & 0xff)] ^ c >> 8;
        }
        return (int)(c ^ 0xffffffff);
    }

    /**
     * Replaces the alpha byte of every pixel that is not fully transparent with the low byte of
     * alphaByte. For example, 0x80 gives 0x80rrggbb, and fully transparent pixels stay transparent.
     */
    private static Image withAlpha(byte[] data, int start, int end, int alphaByte)
    {
        Image src = Image.createImage(data, start, end);
        int[] dst = new int[src.getWidth() * src.getHeight()];
        src.getRGB(dst, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        alphaByte <<= 24;
        for (int i = dst.length - 1; i >= 0; i--)
        {
            if ((dst[i] & 0xff000000) != 0x0)
            {
                dst[i] = alphaByte | (dst[i] & 0x00ffffff);
            }
        }
        return Image.createRGBImage(dst, src.getWidth(), src.getHeight(), true);
    }

    final void drawFrame(int spriteNo, int frameNo, int destX, int destY, int transform, int variantMode, int variantKey)
    {
        Image partImage;
        // A key of 0 clears the color-map modes 2 and 8, so only the tint, grayscale or alpha bits
        // remain.
        if(variantKey == 0)
            variantMode &= ~(8|2);

        Sprite sprite;
        if((sprite = loadFrame(spriteNo, variantMode, variantKey)) == null)
            return;

        // partRects holds four shorts per part (x, y, width, height), so part id n starts at index
        // 4n.
        short[] rects = sprite.partRects;

        short[] partIds = sprite.framePartIds[frameNo];
        short[] offsetsX = sprite.framePartXs[frameNo];
        short[] offsetsY = sprite.framePartYs[frameNo];

        int iD, offsetX, sW, sH;
        short sX, sY, offsetY;
        for(int p = 0; p < partIds.length; p++)
        {
            // An id of 0 is skipped, so part 0 of partRects is never drawn.
            if((iD = nokia20.LzRecordStore.toUnsignedShort(partIds[p])) <= 0) continue;
            // Ids from 128 upward name standalone images: id-128 is added to pakImageStart, so 130
            // loads image 386 through the variant cache.
            if(iD >= 128)
            {   // a standalone image
                partImage = getTintedImage(nokia20.LzRecordStore.toUnsignedShort(partIds[p]) - 128 + pakImageStart, variantMode);
                if(partImage != null) {
                    offsetX = offsetsX[p];
                    offsetY = offsetsY[p];
                    sW = partImage.getWidth();
                    sX = 0;
                    sY = 0;
                    // For transform 2 the x offset is mirrored about destX and shifted by the width.
                    // For example, offset 10 with width 20 gives -30.
                    if(transform == 2) offsetX = -(offsetX+sW);
                    graphics.drawRegion(partImage, sX, sY, sW, partImage.getHeight(), destX+offsetX, destY+offsetY, transform);
                }
            }
            else
            {   // a part of the sheet
                if((iD = iD << 2) <= 0) continue;
                sX = rects[iD];
                sY = rects[iD + 1];
                // Width and height are read as unsigned, x and y as signed.
                sW = nokia20.LzRecordStore.toUnsignedShort(rects[iD + 2]);
                sH = nokia20.LzRecordStore.toUnsignedShort(rects[iD + 3]);
                offsetX = offsetsX[p];
                offsetY = offsetsY[p];
                if(transform == 2) offsetX = -(sW+offsetX);
                if(sprite.sheet != null) graphics.drawRegion(sprite.sheet, sX,sY, sW,sH, destX+offsetX, destY+offsetY, transform);
            }
        }
        return;
    }

    final void drawFrame(int spriteNo, int frameNo, int destX, int destY, int trans)
    {
        drawFrame(spriteNo, frameNo, destX, destY, trans, 0, 0);
    }

    /**
     * The callers (MessageBox, GameCanvas) pass a cell number, cell width and height, x, y, the
     * transform and the load mode, in the order of the parameters here.
     */
    final void drawImage(int imageId, int cell, int cellWidth, int cellHeight, int destX, int destY, int transform, int variantMode)
    {
        // Any transform other than 2 is drawn untransformed.
        Image image = getTintedImage(imageId, variantMode);
        if(transform == 2) {
            graphics.drawFrame(image, cell, cellWidth, cellHeight, destX, destY, transform);
            return;
        }
        graphics.drawFrame(image, cell, cellWidth, cellHeight, destX, destY);
        return;
    }

    /**
     * Mode 0 uses cachedImages; any other mode searches the variant slots of imageBanks. A variant
     * is reused when, for modes 1 or 4, its recorded red, green and blue equal the current ones,
     * or, for modes 2, 8 or 16, its alpha equals alpha, so a changed colorMap still matches the
     * earlier variant.
     */
    private Image loadCachedImage(int index, int mode, int alpha)
    {
        if (index <= 0)
            return null;
        int slot = 0;
        Image result;
        loadMode = mode;
        if (loadMode > 0) {
            if (imageBanks[index] != null) {
                for (int p = imageBanks[index].variantCount - 1; p >= 0; p--) {
                    if (imageBanks[index].images[p] != null) {
                        if ((loadMode & (1 | 4)) != 0) {
                            if (imageBanks[index].reds[p] == red && imageBanks[index].greens[p] == green && imageBanks[index].blues[p] == blue) {
                                return imageBanks[index].images[p];
                            }
                        } else if ((loadMode & (8 | 2 | 16)) != 0) {
                            if (imageBanks[index].alphas[p] == alpha) {
                                return imageBanks[index].images[p];
                            }
                        }
                    }
                }
            }
        } else if (cachedImages[index] != null) {
            return cachedImages[index];
        }
        loadMode = mode;

        // The bank is created and a slot is recorded even in mode 0, where the image itself goes
        // to cachedImages.
        if (imageBanks[index] == null) {
            imageBanks[index] = new Portrait();
            imageBanks[index].variantCount = 0;
        }
        // The current color adjust and alpha are recorded as this variant's key before loading,
        // even if the load later fails. With all three slots taken, the last one is replaced.
        slot = Math.min(imageBanks[index].variantCount, 2);
        imageBanks[index].reds[slot] = red;
        imageBanks[index].greens[slot] = green;
        imageBanks[index].blues[slot] = blue;
        imageBanks[index].alphas[slot] = alpha;
        imageBanks[index].variantCount++;
        if (imageBanks[index].variantCount >= 2 + 1)
            imageBanks[index].variantCount = 2 + 1;
        try {
            if (index >= pakImageStart) {
                int chunk = ((index - pakImageStart) >> 7) + 1;
                if (pakChunks[chunk] == null) {
                    pakChunks[chunk] = store.readResource(new StringBuffer().append("/pak/img").append(chunk).append(".bin").toString());
                }
                byte[] data = pakChunks[chunk];
                int n = (index - pakImageStart) & 0x7f;
                int count = nokia20.LzRecordStore.toUnsignedByte(data[0]);
                int headerLen = (nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 0)) << 1) + 2;
                int start = nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 2 + (n << 1)));
                int end = nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 2 + ((n + 1) << 1)));
                int length = end - start;
                int srcPos = headerLen + start;
                if (length > 0 && n < count) {
                    byte[] imageBytes = new byte[length];
                    System.arraycopy(pakChunks[chunk], srcPos, imageBytes, 0, imageBytes.length);
                    // Mode 16 rebuilds the decoded pixels with a new alpha; other nonzero modes
                    // recolor the palette.
                    if (loadMode > 0) {
                        if ((loadMode & 16) != 0) {
                            imageBanks[index].images[slot] = withAlpha(imageBytes, 0, imageBytes.length, alpha);
                        } else {
                            imageBanks[index].images[slot] = loadRecoloredImage(imageBytes, 0, imageBytes.length);
                        }
                        return imageBanks[index].images[slot];
                    } else {
                        cachedImages[index] = Image.createImage(imageBytes, 0, imageBytes.length);
                        return cachedImages[index];
                    }
                }
            }
            int chunk = 1 + (index >> 7);
            if (imageChunks[chunk] == null) {
                imageChunks[chunk] = store.readResource(new StringBuffer().append("/image").append(chunk).append(".bin").toString());
            }

            byte[] data = imageChunks[chunk];
            int n = index & 0x7f;
            int count = nokia20.LzRecordStore.toUnsignedByte(data[0]);
            int headerLen = (nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 0)) << 1) + 2;
            int start = nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 2 + (n << 1)));
            int end = nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(data, 2 + ((n + 1) << 1)));
            int length = end - start;
            int srcPos = headerLen + start;
            if (length > 0 && n < count) {
                byte[] imageBytes = new byte[length];
                System.arraycopy(data, srcPos, imageBytes, 0, imageBytes.length);
                if (loadMode > 0) {
                    if ((loadMode & 16) != 0) {
                        imageBanks[index].images[slot] = withAlpha(imageBytes, 0, imageBytes.length, alpha);
                    } else {
                        imageBanks[index].images[slot] = loadRecoloredImage(imageBytes, 0, imageBytes.length);
                    }
                    result = imageBanks[index].images[slot];
                } else {
                    cachedImages[index] = Image.createImage(imageBytes, 0, imageBytes.length);
                    result = cachedImages[index];
                }
            } else {
                // The per-id PNG fallback always becomes a variant, even in mode 0, and outside
                // mode 16 it needs a palette, or loadRecoloredImage returns null.
                byte[] pngPakData = store.readResource(new StringBuffer().append("/image/").append(index).append(".png").toString());
                if ((loadMode & 16) != 0) {
                    imageBanks[index].images[slot] = withAlpha(pngPakData, 0, pngPakData.length, alpha);
                } else {
                    imageBanks[index].images[slot] = loadRecoloredImage(pngPakData, 0, pngPakData.length);
                }
                result = imageBanks[index].images[slot];
            }
            // loadMode is cleared only on this chunk path; the pak path above returns with it
            // still set.
            loadMode = 0;
            return result;
        } catch (Exception e) {
            cachedImages[index] = null;
            return null;
        }
    }

    /**
     * Returns a sprite (numbers 1 to 127) from the cache or from /pak/N.chr. Variant modes 1 or 4
     * match on red, green and blue, and modes 2 or 8 match on key; mode 16 alone matches neither
     * and loads a new variant each call.
     */
    private Sprite loadFrame(int index, int variantMode, int key) {
        if (index <= 0) {
            return null;
        }
        int readPos = 0;
        int part;
        SpriteCache.loadMode = variantMode;

        if (variantMode > 0) {
            part = 0;
            for (int p = 0; p < frameCounts[index]; p++) {
                if (frameBanks[p][index] != null) {
                    if ((variantMode & 5) != 0) {
                        if (frameBanks[p][index].tintRed == red && frameBanks[p][index].tintGreen == green && frameBanks[p][index].tintBlue == blue) {
                            return frameBanks[p][index];
                        }
                    } else if ((variantMode & 10) != 0) {
                        if (frameBanks[p][index].tintKey == key) {
                            return frameBanks[p][index];
                        }
                    }
                }
            }
        } else {
            if (frames[index] != null) {
                return frames[index];
            }
        }
        byte[] data;

        // Deleting the first 16 characters empties the shared builder, since paths such as
        // /pak/127.chr are shorter than that.
        if ((data = store.readResource(pathBuilder.delete(0, 16).append("/pak/").append(index).append(".chr").toString())) == null) {
            return null;
        }
        Sprite result;

        // For variants, tintRed/tintGreen/tintBlue hold red/green/blue and tintKey holds the key, which
        // are the fields the lookup above compares.
        if (variantMode > 0) {
            // With all three slots taken, the newest variant replaces the last one.
            if (frameCounts[index] >= 3) {
                frameCounts[index] = 2;
            }
            Sprite[] sprites = frameBanks[frameCounts[index]];
            sprites[index] = new Sprite();
            result = sprites[index];
            result.tintRed = red;
            result.tintGreen = green;
            result.tintBlue = blue;
            result.tintKey = key;
            frameCounts[index]++;
        } else {
            result = frames[index] = new Sprite();
        }
        int _t = 0;
        // Byte 10 holds the part count, and 8-byte rectangles follow from offset 11; for example,
        // 3 parts put the frame count at byte 35.
        result.partCount = nokia20.LzRecordStore.toUnsignedByte(data[10]);
        result.partRects = new short[result.partCount << 2];
        for (part = 0; part < result.partCount; part++) {
            result.partRects[part << 2] = nokia20.LzRecordStore.readShort(data, 11 + (part << 3));
            result.partRects[(part << 2) + 1] = nokia20.LzRecordStore.readShort(data, 11 + (part << 3) + 2);
            result.partRects[(part << 2) + 2] = nokia20.LzRecordStore.readShort(data, 11 + (part << 3) + 4);
            result.partRects[(part << 2) + 3] = nokia20.LzRecordStore.readShort(data, 11 + (part << 3) + 6);
        }
        readPos = 11 + (result.partCount << 3);
        // Each frame is a byte part count followed by 6-byte records of id, x and y.
        result.frameCount = nokia20.LzRecordStore.toUnsignedByte(data[readPos++]);
        result.framePartIds = new short[result.frameCount][];
        result.framePartXs = new short[result.frameCount][];
        result.framePartYs = new short[result.frameCount][];
        for (int p = 0; p < result.frameCount; p++) {
            _t = nokia20.LzRecordStore.toUnsignedByte(data[readPos++]);
            result.framePartIds[p] = new short[_t];
            result.framePartXs[p] = new short[_t];
            result.framePartYs[p] = new short[_t];

            for (int k = 0; k < _t; k++) {
                result.framePartIds[p][k] = nokia20.LzRecordStore.readShort(data, readPos);
                readPos += 2;
                result.framePartXs[p][k] = nokia20.LzRecordStore.readShort(data, readPos);
                readPos += 2;
                result.framePartYs[p][k] = nokia20.LzRecordStore.readShort(data, readPos);
                readPos += 2;
            }
        }
        // A short gives the length of the embedded PNG sheet that follows it.
        _t = nokia20.LzRecordStore.readShort(data, readPos);
        readPos += 2;

        byte[] pngData = new byte[_t];
        System.arraycopy(data, readPos, pngData, 0, _t);
        // Variant sheets are recolored using the loadMode set on entry.
        if (variantMode > 0) {
            result.sheet = loadRecoloredImage(pngData, 0, pngData.length);
        } else {
            result.sheet = Image.createImage(pngData, 0, pngData.length);
        }
        if (result.sheet != null) {
            result.sheet.getWidth();
            result.sheet.getHeight();
        }
        return result;
    }

    /**
     * Bit flags read by loadRecoloredImage: 4 scale, 2 palette map, 8 color replacement, 1
     * grayscale with offsets; 16 selects the alpha path in loadCachedImage.
     */
    static int loadMode;
    static int red;
    static int green;
    static int blue;
    static int[][] colorMap;

    /**
     * Image ids from this value upward are read from the pak chunks.
     */
    public static int pakImageStart = 384;
    static nokia20.LzRecordStore store;
    static nokia20.ScreenHelper graphics;

    /**
     * Plain images indexed by image id.
     */
    static Image[] cachedImages = new Image[1024];
    /**
     * Per image id, up to three variants with the red, green, blue and alpha they were loaded
     * with.
     */
    static Portrait[] imageBanks = new Portrait[1024];
    /**
     * Raw chunk files indexed by chunk number; slot 0 is never filled because numbering starts at
     * 1.
     */
    static byte[][] imageChunks = new byte[4][];
    static byte[][] pakChunks = new byte[8][];
    /**
     * Plain sprites indexed by sprite number.
     */
    static Sprite[] frames = new Sprite[128];
    /**
     * Variant sprites indexed by [slot][sprite number].
     */
    static Sprite[][] frameBanks = new Sprite[3][128];
    /**
     * Variant slots used per sprite number, at most 3.
     */
    static byte[] frameCounts = new byte[128];
    static StringBuffer pathBuilder = new StringBuffer(16);
    /**
     * Built on the first recolor and dropped by clearAllImages.
     */
    static long[] crcTable = null;

}
