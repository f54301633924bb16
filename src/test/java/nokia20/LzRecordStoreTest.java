/*
 * Unit tests for three parts of LzRecordStore: LZ decompression into a caller's buffer, skipping
 * on a stream that ends early, and per-frame key state.
 */
package nokia20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LzRecordStoreTest
{
    @Test
    public void decompressCopiesLiteralsAndBackReferences()
    {
        // flag bits 1,1,0: 'A', 'B', then 3 bytes from window position 4078 (0xFEE), overlapping
        byte[] src = {0x03, 'A', 'B', (byte) 0xEE, (byte) 0xF0};
        byte[] dst = new byte[16];
        // Returns the count of bytes written; literals start at window position 4078, so the copy
        // reads A, then B, then the A it has just written.
        assertEquals(5, LzRecordStore.decompress(src, src.length, dst));
        assertArrayEquals("ABABA".getBytes(), java.util.Arrays.copyOf(dst, 5));
    }

    @Test(timeout = 5000)
    public void skipFullyStopsAtTheEndOfAShortStream()
    {
        // The timeout catches a skip that keeps waiting on the ended stream; here the result is 0.
        assertEquals(0L, LzRecordStore.skipFully(new java.io.ByteArrayInputStream(new byte[3]), 10L));
    }

    @Test
    public void keyStateFollowsPressHoldAndRelease()
    {
        LzRecordStore keys = new LzRecordStore();
        // Key 53 lives in slot 117, its code plus 64.
        int slot = 53 + 64;
        keys.pressKey(53);
        // A press shows only after updateKeys; repeat with period 3 fires on the first frame, not
        // the next one, and again after four more updates.
        keys.updateKeys(0L);
        assertTrue(keys.isJustPressed(slot));
        assertTrue(keys.isAutoRepeat(slot, 3));
        keys.updateKeys(1L);
        assertFalse(keys.isJustPressed(slot));
        assertFalse(keys.isAutoRepeat(slot, 3));
        for (long t = 2L; t < 6L; t++)
            keys.updateKeys(t);
        assertTrue(keys.isAutoRepeat(slot, 3));
        assertTrue(keys.isDown(slot));
        keys.releaseKey(53);
        // The release takes effect only after the released keys are cleared and the next update
        // runs.
        keys.clearReleasedKeys();
        keys.updateKeys(7L);
        assertFalse(keys.isDown(slot));
        assertFalse(keys.anyAutoRepeat(3));
    }
}
