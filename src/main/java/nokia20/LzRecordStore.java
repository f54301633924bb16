/*
 * Packs and unpacks little-endian integers, expands LZSS-compressed data, decodes UTF-8 bytes,
 * tracks per-key input state and saves one record in a device record store. Key input runs through
 * per-instance arrays of 128 slots indexed by key code + 64: pressKey and releaseKey set bits in
 * flags, updateKeys turns bit 1 into hold counts, states and streaks, and the isX queries read the
 * result. clearReleasedKeys should follow updateKeys each frame, since it zeroes the whole flag
 * byte and would otherwise drop a press that was released before the update saw it. The record
 * store handle, record ID, decompression window and bit buffer are static and shared by every
 * instance, so openStore or openStoreWithData must succeed before any record read or write has an
 * effect.
 */
package nokia20;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import javax.microedition.rms.RecordStore;

public final class LzRecordStore
{
    /**
     * Time passed to the last update that saw the slot down; updateKey measures the release gap
     * from it.
     */
    public long[] lastDownTimes = new long[128];
    /**
     * 0 while up, 1 on the first hit of a streak, 2 on a repeat hit within the streak window.
     */
    public byte[] states = new byte[128];
    public byte[] streaks = new byte[128];
    public byte[] holdFrames = new byte[128];
    /**
     * Bit 1 is set by pressKey and bit 2 by releaseKey; both can be set between two updates.
     */
    public byte[] flags = new byte[128];
    public byte[] stateByStreak = new byte[] {1, 2, 2, 2};
    /**
     * Only indices 0 to 4095 are read or written, because every index is masked with 0xfff.
     */
    static byte[] window = new byte[4113];
    static int windowPos;
    /**
     * Holds the current flag byte in its low 8 bits and marker ones above them; see decompress.
     */
    static int bitBuffer;
    static RecordStore store = null;
    /**
     * Taken as the store's single record, recomputed as getNextRecordID() - 1 before each access;
     * 0 means no record exists yet.
     */
    public static int recordId;
   
 
    public LzRecordStore()
    {
    }
    
    /**
     * Lowest byte first; bytes {0x78, 0x56, 0x34, 0x12} give 0x12345678.
     */
    public static int readInt(byte data[], int offset)
    {
        int value = data[offset + 3] & 0xff;
        value <<= 8;
        value += data[offset + 2] & 0xff;
        value <<= 8;
        value += data[offset + 1] & 0xff;
        value <<= 8;
        return value += data[offset] & 0xff;
    }
    
    /**
     * The compound shift and add truncate to short, so bytes {0xFF, 0xFF} give 0xFF00 as -256,
     * then -256 + 255 = -1.
     */
    public static short readShort(byte data[], int offset)
    {
        short value = (short) (data[offset + 1] & 0xff);
        value <<= 8;
        return value += data[offset] & 0xff;
    }
   
    public final void reset()
    {
        for(int i = 0; i < 128; i++)
        {
            states[i] = 0;
            lastDownTimes[i] = 0L;
            streaks[i] = 0;
            holdFrames[i] = 0;
            flags[i] = 0;
        }

    }

    /**
     * Stores the bytes in the order readInt expects, so readInt returns the same value.
     */
    public static void writeInt(int value, byte data[], int offset)
    {
        data[offset + 3] = (byte)((value >> 24) & 0xff);
        data[offset + 2] = (byte)((value >> 16) & 0xff);
        data[offset + 1] = (byte)((value >> 8) & 0xff);
        data[offset] = (byte)(value & 0xff);
    }

    /**
     * LZSS decoding with a 4096-byte sliding window; each flag byte selects,
     * bit by bit, a literal byte or a two-byte (position, length) reference.
     * Returns the number of bytes written to dst.
     */
    public static int decompress(byte src[], int size, byte dst[])
    {
        // dst must be large enough for the whole output; no bound is checked when writing to it.
        int outPos = 0;
        int inPos = 0;
        bitBuffer = 0;
        // The window starts filled with 0xFF bytes, so a reference into unwritten space yields
        // 0xFF.
        for(int i = 4095; i >= 0; i--)
            window[i] = -1;
        // Writing starts 18 bytes below the end of the 4096-byte window, 18 being the longest
        // match a reference can copy.
        windowPos = 4078;
        while(true)
        {
            // After a flag byte is loaded as b | 0xff00, eight right shifts keep bit 8 set; the
            // ninth clears it and forces the next flag byte to be read. The initial 0 forces a
            // load at once.
            bitBuffer >>= 1;
            if((bitBuffer & 0x100) == 0)
            {
                // Input ending exactly at a flag byte ends decoding normally.
                if(inPos == size)
                    return outPos;
                int b = toUnsignedByte(src[inPos]);
                inPos++;
                bitBuffer = b | 0xff00;
            }
            // A 1 flag bit means a literal byte; a 0 means a back-reference.
            if((bitBuffer & 1) == 1)
            {
                // A token cut short by the end of input is dropped and the bytes already written
                // are returned.
                if(inPos == size)
                    break ;
                int b = toUnsignedByte(src[inPos]);
                inPos++;
                dst[outPos] = (byte) (b & 0xff);
                outPos++;
                window[windowPos] = (byte) (b & 0xff);
                windowPos++;
                windowPos &= 0xfff;
            } else
            {
                if(inPos == size)
                    break ;
                int position = toUnsignedByte(src[inPos]);
                inPos++;
                if(inPos == size)
                    break ;
                int b = toUnsignedByte(src[inPos]);
                inPos++;
                // The high nibble of the second byte becomes bits 8 to 11 of the 12-bit position.
                // Bytes 0x10, 0x32 give position 0x310 and length nibble 2.
                position |= (b & 0xf0) << 4;
                int length = b & 0xf;
                length += 2;
                // The loop runs length + 1 times, so nibble values 0 to 15 copy 3 to 18 bytes;
                // nibble 2 copies 5. Each copied byte also goes into the window, so a reference
                // may overlap the bytes it is writing.
                for(int k = 0; k <= length; k++)
                {
                    b = window[position + k & 0xfff];
                    dst[outPos] = (byte) (b & 0xff);
                    outPos++;
                    window[windowPos] = (byte) (b & 0xff);
                    windowPos++;
                    windowPos &= 0xfff;
                }

            }
        }

        return outPos;
    }

    private int updateKey(long now, int slot, boolean down)
    {
        // holdFrames counts consecutive updates in which the key was down, and returns to 0 on the
        // first update that sees it up.
        if(down)
        {
            holdFrames[slot]++;
            lastDownTimes[slot] = now;
            // The stateByStreak table gives state 1 on the first hit of a streak and 2 on every later
            // hit. The streak only takes the values 0, 1 or 2, so stateByStreak[streak] stays within its
            // four entries.
            states[slot] = stateByStreak[streaks[slot]];
            streaks[slot] = states[slot];
            
        } else
        {
            // The streak survives a gap of up to 150 ms between hits. Counts and state are
            // cleared at once regardless.
            if(now - lastDownTimes[slot] > 150L)
                streaks[slot] = 0;
            holdFrames[slot] = 0;
            states[slot] = 0;
            
        }
        return holdFrames[slot];
    }

    public static int toUnsignedByte(byte value)
    {
        int result;
        // A negative byte needs one addition; -1 becomes 255.
        for(result = value; result < 0;)
            result += 256;

        return result & 0xff;
    }

    public static void writeShort(short value, byte data[], int offset)
    {
        data[offset + 1] = (byte)((value >> 8) & 0xff);
        data[offset] = (byte)(value & 0xff);
    }

    public final boolean isJustPressed(int slot)
    {
        if(holdFrames[slot] == 1 && states[slot] == 1)
            return true;
        return false;
    }

    public final boolean isAutoRepeat(int slot, int interval)
    {
        // The check is true on the first hit, then on every interval-th count after interval. With
        // interval 5 it is true at 1, 10, 15... but not 5. A zero interval with holdFrames above 0
        // throws ArithmeticException.
        if(holdFrames[slot] == 1 || holdFrames[slot] > interval && holdFrames[slot] % interval == 0)
            return true;
        return false;
    }

    public final boolean isDown(int slot)
    {
        return states[slot] != 0;
    }

    public final boolean anyAutoRepeat(int interval)
    {
        for(int i = 127; i >= 0; i--)
            if(isAutoRepeat(i, interval))
                return true;

        return false;
    }

    /**
     * Returns the result of the final read call, which is -1 when the stream ended and not the
     * total count. An exception stops the loop quietly.
     */
    public static int readFully(InputStream in, byte buffer[])
    {
        int total = 0;
        int lastRead = 0;
        try
        {
            do
            {
                lastRead = in.read(buffer, total, buffer.length - total);
                total += lastRead;
            } while(lastRead != -1 && total < buffer.length);
        }
        catch(Exception exception) { }
        return lastRead;
    }

    public final boolean isSingleOrEven(int slot)
    {
        // The check is true at holdFrames 1, 2, 4, 6 and so on.
        if(holdFrames[slot] == 1 || holdFrames[slot] > 1 && (holdFrames[slot] & 1) == 0)
            return true;
        return false;
    }

    /**
     * Returns the last skip count, not the total skipped; an exception stops quietly.
     */
    public static long skipFully(InputStream in, long remaining)
    {
        long skipped = 0L;
        try
        {
            // A skip of nothing means the stream has ended, so the loop stops there.
            while((skipped = in.skip(remaining)) > 0L && (remaining -= skipped) > 0L)
                ;
        }
        catch(Exception exception) { }
        return skipped;
    }

    public static void closeStore()
    {
        if(store == null)
            return;
        try
        {
            // store is cleared only when closing succeeds; after an exception it keeps the old
            // handle, and the open methods then return false.
            store.closeRecordStore();
            store = null;
        }
        catch(Exception exception) { }
    }

    public static String decodeUtf8(byte data[])
        throws IOException, UTFDataFormatException
    {
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        int length = data.length;
        // Reads sequences of one to three bytes; a lead byte of 0xF0 or above, or a stray
        // continuation byte, throws.
        while(i < length) 
        {
            int first = toUnsignedByte(data[i++]);
            if((first & 0xf0) == 224)
            {
                if(i + 2 > length)
                    throw new UTFDataFormatException("truncated 3");
                int second = toUnsignedByte(data[i++]);
                int third = toUnsignedByte(data[i++]);
                if((second & 0xc0) != 128 || (third & 0xc0) != 128)
                    throw new UTFDataFormatException("invalid format");
                // Bytes E2 82 AC give (2 << 12) + (2 << 6) + 0x2C = 0x20AC.
                char c = (char)(((first & 0xf) << 12) + ((second & 0x3f) << 6) + (third & 0x3f));
                // skip the byte order mark
                if(c != '\uFEFF')
                    buffer.append(c);
            } else
            if((first & 0xe0) == 192)
            {
                if(i + 1 > length)
                    throw new UTFDataFormatException("truncated 2");
                int second = toUnsignedByte(data[i++]);
                if((second & 0xc0) != 128)
                    throw new UTFDataFormatException("invalid format");
                // Bytes C3 A9 give (3 << 6) + 0x29 = 0xE9.
                buffer.append((char)(((first & 0x1f) << 6) + (second & 0x3f)));
            } else
            if((first & 0x80) != 0)
                throw new UTFDataFormatException("format error");
            else
            if(first != '\n' && first != '\r' && first != '\t' && first != '\b')
                buffer.append((char)first);
        }
        return buffer.toString();
    }

    public final void updateKeys(long now)
    {
        // Only these slots are updated, in this fixed order. Slot 112 is key code 48 ('0'); a slot is
        // the key code + 64.
        updateKey(now, 112, isFlagSet(112));
        updateKey(now, 113, isFlagSet(113));
        updateKey(now, 114, isFlagSet(114));
        updateKey(now, 115, isFlagSet(115));
        updateKey(now, 116, isFlagSet(116));
        updateKey(now, 117, isFlagSet(117));
        updateKey(now, 118, isFlagSet(118));
        updateKey(now, 119, isFlagSet(119));
        updateKey(now, 120, isFlagSet(120));
        updateKey(now, 121, isFlagSet(121));
        // Slots 99 and 106 are key codes 35 and 42, '#' and '*'. The remaining slots are negative
        // key codes from -1 to -11. The hold counts returned by updateKey are not used here.
        updateKey(now, 99, isFlagSet(99));
        updateKey(now, 106, isFlagSet(106));
        updateKey(now, 63, isFlagSet(63));
        updateKey(now, 62, isFlagSet(62));
        updateKey(now, 61, isFlagSet(61));
        updateKey(now, 60, isFlagSet(60));
        updateKey(now, 54, isFlagSet(54));
        updateKey(now, 53, isFlagSet(53));
        updateKey(now, 58, isFlagSet(58));
        updateKey(now, 57, isFlagSet(57));
        updateKey(now, 59, isFlagSet(59));
    }

    private boolean isFlagSet(int slot)
    {
        if((flags[slot] & 1) != 0)
            return true;
        return false;
    }

    /**
     * Does the same as reset, walking the slots from the top down.
     */
    public final void clear()
    {
        for(int i = 127; i >= 0; i--)
        {
            states[i] = 0;
            lastDownTimes[i] = 0L;
            streaks[i] = 0;
            holdFrames[i] = 0;
            flags[i] = 0;
        }

    }

    public static int invert(int value)
    {
        // Equals the bitwise complement ~value; invert(5) is -6.
        return -1 - value;
    }

    public static int toUnsignedShort(short value)
    {
        int i;
        // -1 becomes 65535.
        for(i = value; i < 0; i += 65536);
        return i & 0xffff;
    }

    private void setFlag(int keyCode, byte mask)
    {
        // Only key codes -64 to 63 map to a slot; others are ignored.
        keyCode += 64;
        if(keyCode < 128 && keyCode >= 0)
            flags[keyCode] |= mask;
    }

    public final void pressKey(int keyCode)
    {
        setFlag(keyCode, (byte)1);
    }

    public final void releaseKey(int keyCode)
    {
        setFlag(keyCode, (byte)2);
    }

    public final void clearReleasedKeys()
    {
        // A released slot loses its press bit too, so the next updateKeys sees the key up.
        for(int i = 127; i >= 0; i--)
            if((flags[i] & 2) != 0)
                flags[i] = 0;

    }

    public final byte[] readResource(String path)
    {
        byte[] result = null;
        try
        {
            // getResourceAsStream gives null for a missing resource; the read then throws, and the
            // catch returns null.
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte chunk[] = new byte[256];
            int bytesRead = 0;
            while ((bytesRead = in.read(chunk)) != -1)
                out.write(chunk, 0, bytesRead);
            result = out.toByteArray();
            out.close();
            in.close();
        }
        catch(Exception exception)
        {
            return result;
        }
        return result;
    }

    /**
     * Returns true only when an existing record was found. A newly created store is seeded with
     * the first dataLength bytes of data and returns false, as do an already open store and a
     * failed open.
     */
    public final boolean openStoreWithData(String name, byte data[], int dataLength)
    {
        if(store != null)
            return false;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            if(store == null)
                return false;
            // On an empty store getNextRecordID() is 1, so recordId is 0 and the seed record is
            // added.
            recordId = store.getNextRecordID() - 1;
            if(recordId <= 0)
            {
                writeRecord(data, dataLength);
                return false;
            }
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    public static boolean openStore(String name)
    {
        if(store != null)
            return false;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            if(store == null)
                return false;
            // A fresh store gets an empty string record; false then signals "already open", "newly
            // created" or a failed open.
            recordId = store.getNextRecordID() - 1;
            if(recordId <= 0)
            {
                writeRecordString("");
                return false;
            }
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    public static void readRecord(byte data[], int dataLength)
    {
        if(store == null)
            return;
        try
        {
            // With no record or a failed read, data is left unchanged.
            recordId = store.getNextRecordID() - 1;
            byte record[] = store.getRecord(recordId);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // At most dataLength bytes are copied; fewer arrive when the record is shorter.
            dataIn.read(data, 0, dataLength);
            byteIn.close();
            dataIn.close();
        }
        catch(Exception exception) { }
    }

    public static String readRecordString()
    {
        if(store == null)
            return null;
        String s = null;
        try
        {
            recordId = store.getNextRecordID() - 1;
            byte record[] = store.getRecord(recordId);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // Expects the two-byte length prefix written by writeUTF; on any failure null is
            // returned.
            s = dataIn.readUTF();
            byteIn.close();
            dataIn.close();
        }
        catch(Exception exception) { }
        return s;
    }

    public static void writeRecord(byte data[], int dataLength)
    {
        if(store == null)
            return;
        try
        {
            recordId = store.getNextRecordID() - 1;
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.write(data, 0, dataLength);
            byte record[] = byteOut.toByteArray();
            // An existing record is overwritten in place; only the first write adds one, and its
            // new ID is kept.
            if(recordId > 0)
                store.setRecord(recordId, record, 0, record.length);
            else
                recordId = store.addRecord(record, 0, record.length);
            byteOut.close();
            dataOut.close();
        }
        catch(Exception exception) { }
    }

    public static void writeRecordString(String s)
    {
        if(store == null)
            return;
        try
        {
            recordId = store.getNextRecordID() - 1;
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // Writes a two-byte length prefix and the modified UTF-8 bytes that readRecordString
            // expects, so the empty seed string is a two-byte record.
            dataOut.writeUTF(s);
            byte record[] = byteOut.toByteArray();
            if(recordId > 0)
                store.setRecord(recordId, record, 0, record.length);
            else
                recordId = store.addRecord(record, 0, record.length);
            byteOut.close();
            dataOut.close();
        }
        catch(Exception exception) { }
    }

}
