/*
 * Builds a 1x1 indexed PNG in memory and loads it through SpriteCache's recolouring with a colour
 * map. The test then checks that the palette bytes and the PLTE chunk's CRC inside the same array
 * were rewritten, and that the decoded pixel has the new colour. A second test loads frames of
 * sprite 1 under four different colour adjusts and checks that the sprite's frame count stays at
 * three.
 */
package DalneRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteCacheTest
{
    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception
    {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    @Test
    public void mapsAPaletteEntryAndFixesTheChunkCrc() throws Exception
    {
        nokia20.Emulator.start();
        // a 1x1 indexed PNG whose one pixel is palette entry 0, red
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
        // One scanline: filter byte 0, then palette index 0 for the single pixel.
        deflate.write(new byte[] {0, 0});
        deflate.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width 1, height 1, bit depth 8, colour type 3 (indexed), with default compression,
        // filter and interlace.
        chunk(out, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        // Two palette entries: red at index 0, blue at index 1.
        chunk(out, "PLTE", new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        byte[] png = bytes.toByteArray();

        SpriteCache.loadMode = 2;
        SpriteCache.setColorMap(new int[][] {{0, 0, 255, 0}});
        // The call rewrites png in place, which the asserts below read directly from the array.
        Image image = SpriteCache.loadRecoloredImage(png, 0, png.length);

        // PLTE's type starts at 37: signature 8, IHDR 25, PLTE length 4
        assertEquals(0x00ff00, (png[41] & 0xff) << 16 | (png[42] & 0xff) << 8 | (png[43] & 0xff));
        CRC32 crc = new CRC32();
        // The CRC covers the 4 type bytes and the 6 palette bytes from offset 37, so the stored
        // CRC sits at 37 + 10 = 47 through 50.
        crc.update(png, 37, 4 + 6);
        assertEquals((int) crc.getValue(), (png[47] & 0xff) << 24 | (png[48] & 0xff) << 16 | (png[49] & 0xff) << 8 | (png[50] & 0xff));
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0x00ff00, rgb[0] & 0xffffff);
    }

    @Test
    public void aFourthColourAdjustOfOneSpriteTakesTheLastSlot() throws Exception
    {
        nokia20.Emulator.start();
        SpriteCache cache = new SpriteCache();
        cache.attach(new nokia20.LzRecordStore(), new nokia20.ScreenHelper());
        Method load = SpriteCache.class.getDeclaredMethod("loadFrame", int.class, int.class, int.class);
        load.setAccessible(true);
        // Four distinct adjusts for the same sprite.
        int[][] adjusts = {{50, 50, 50}, {100, 100, 100}, {200, -100, -100}, {-40, -40, 100}};
        for (int[] adjust : adjusts)
        {
            SpriteCache.setColorAdjust(adjust[0], adjust[1], adjust[2]);
            assertNotNull(load.invoke(cache, 1, 4, 0)); // mode 4: the adjust, as sprites are drawn
        }
        // After four loads, sprite 1 still has three frames, so the fourth adjust takes the last
        // slot.
        assertEquals(3, SpriteCache.frameCounts[1]);
    }
}
