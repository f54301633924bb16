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
    public long[] times = new long[128];
    public byte[] states = new byte[128];
    public byte[] streaks = new byte[128];
    public byte[] counts = new byte[128];
    public byte[] flags = new byte[128];
    public byte[] levels = new byte[] {1, 2, 2, 2};
    static byte[] window = new byte[4113];
    static int windowPos;
    static int bitBuffer;
    static RecordStore store = null;
    public static int recordId;
   
 
    public LzRecordStore()
    {
    }
    
    /**
     * The value is little-endian: bytes 78 56 34 12 read as 0x12345678.
     */
    public static int readInt(byte data[], int i)
    {
        int j = data[i + 3] & 0xff;
        j <<= 8;
        j += data[i + 2] & 0xff;
        j <<= 8;
        j += data[i + 1] & 0xff;
        j <<= 8;
        return j += data[i] & 0xff;
    }
    
    /**
     * The value is little-endian, low byte first.
     */
    public static short readShort(byte data[], int i)
    {
        short value = (short) (data[i + 1] & 0xff);
        value <<= 8;
        return value += data[i] & 0xff;
    }
   
    public final void reset()
    {
        for(int i = 0; i < 128; i++)
        {
            states[i] = 0;
            times[i] = 0L;
            streaks[i] = 0;
            counts[i] = 0;
            flags[i] = 0;
        }

    }

    public static void writeInt(int i, byte data[], int j)
    {
        data[j + 3] = (byte)((i >> 24) & 0xff);
        data[j + 2] = (byte)((i >> 16) & 0xff);
        data[j + 1] = (byte)((i >> 8) & 0xff);
        data[j] = (byte)(i & 0xff);
    }

    /**
     * LZSS decoding with a 4096-byte sliding window; each flag byte selects,
     * bit by bit, a literal byte or a two-byte (position, length) reference.
     * Returns the number of bytes written to dst.
     */
    public static int decompress(byte src[], int size, byte dst[])
    {
        int outPos = 0;
        int inPos = 0;
        bitBuffer = 0;
        // The window and bitBuffer are static, so only one decode may run at a time. dst must be
        // large enough for the whole output, because no bounds are checked.
        for(int i = 4095; i >= 0; i--)
            window[i] = -1;
        // The start position 4078 is 4096 minus 18, the longest match.
        windowPos = 4078;
        while(true)
        {
            bitBuffer >>= 1;
            if((bitBuffer & 0x100) == 0)
            {
                if(inPos == size)
                    return outPos;
                int b = toUnsignedByte(src[inPos]);
                inPos++;
                // The 0xff00 marker rides above the eight flag bits, so bit 8 stays set for
                // exactly eight shifts; once it clears, a fresh flag byte is loaded.
                bitBuffer = b | 0xff00;
            }
            // A set flag bit means one literal byte; a clear bit means a two-byte back-reference
            // into the window.
            if((bitBuffer & 1) == 1)
            {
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
                // The back-reference takes 12 bits for its window position: the low bits come from
                // the first byte and bits 8-11 from the high nibble of the second. For example
                // 0x34, 0x52 gives position 0x534.
                int length = b & 0xf0;
                position |= length << 4;
                length = b & 0xf;
                length += 2;
                // The loop runs length+1 times, so a nibble of 0..15 copies 3..18 bytes; a nibble
                // of 2 copies 5.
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

    private int updateState(long now, int j, boolean flag)
    {
        if(flag)
        {
            counts[j]++;
            times[j] = now;
            // The levels table gives state 1 on the first hit of a streak and 2 on every later
            // hit. The streak only takes the values 0, 1 or 2, so levels[streak] stays within its
            // four entries.
            states[j] = levels[streaks[j]];
            streaks[j] = states[j];
            
        } else
        {
            // The streak survives a gap of up to 150 time units between hits. Counts and state are
            // cleared at once regardless.
            if(now - times[j] > 150L)
                streaks[j] = 0;
            counts[j] = 0;
            states[j] = 0;
            
        }
        return counts[j];
    }

    public static int toUnsignedByte(byte value)
    {
        int result;
        // Negative bytes are lifted into 0..255, so -1 becomes 255.
        for(result = value; result < 0;)
            result += 256;

        return result & 0xff;
    }

    public static void writeShort(short value, byte data[], int i)
    {
        data[i + 1] = (byte)((value >> 8) & 0xff);
        data[i] = (byte)(value & 0xff);
    }

    public final boolean isConfirmed(int j)
    {
        // The check is true only on the first hit of a fresh streak.
        if(counts[j] == 1 && states[j] == 1)
            return true;
        return false;
    }

    public final boolean isPeriodic(int j, int k)
    {
        // The check is true on the first hit, then on every k-th count after k. With k=5 it is
        // true at 1, 10, 15... but not 5. A zero k with counts above 0 throws ArithmeticException.
        if(counts[j] == 1 || counts[j] > k && counts[j] % k == 0)
            return true;
        return false;
    }

    public final boolean isActive(int j)
    {
        return states[j] != 0;
    }

    public final boolean anyPeriodic(int j)
    {
        for(int i = 127; i >= 0; i--)
            if(isPeriodic(i, j))
                return true;

        return false;
    }

    public static int readFully(InputStream in, byte buffer[])
    {
        int i = 0;
        int k = 0;
        try
        {
            do
            {
                k = in.read(buffer, i, buffer.length - i);
                i += k;
            } while(k != -1 && i < buffer.length);
        }
        catch(Exception exception) { }
        // This returns the result of the last read call, not the total read: -1 at end of stream,
        // or 0 if the buffer is empty.
        return k;
    }

    public final boolean isSingleOrEven(int j)
    {
        // The check is true at counts 1, 2, 4, 6 and so on.
        if(counts[j] == 1 || counts[j] > 1 && (counts[j] & 1) == 0)
            return true;
        return false;
    }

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
        // This returns only the amount from the final skip call.
        return skipped;
    }

    public static void closeStore()
    {
        if(store == null)
            return;
        try
        {
            store.closeRecordStore();
            // The field is cleared only after a successful close, so a failed close leaves it set.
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
                // Three-byte sequences decode as, for example, E2 82 AC to U+20AC. Four-byte
                // sequences and stray continuation bytes are rejected.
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
                buffer.append((char)(((first & 0x1f) << 6) + (second & 0x3f)));
            } else
            if((first & 0x80) != 0)
                throw new UTFDataFormatException("format error");
            else
            if((char)first != '\n' && (char)first != '\r' && (char)first != '\t' && (char)first != '\b')
                buffer.append((char)first);
        }
        return buffer.toString();
    }

    public final void updateAll(long now)
    {
        // Only these slots are updated, in this fixed order. Slot 112 corresponds to setFlag index
        // 48.
        updateState(now, 112, isFlagSet(112));
        updateState(now, 113, isFlagSet(113));
        updateState(now, 114, isFlagSet(114));
        updateState(now, 115, isFlagSet(115));
        updateState(now, 116, isFlagSet(116));
        updateState(now, 117, isFlagSet(117));
        updateState(now, 118, isFlagSet(118));
        updateState(now, 119, isFlagSet(119));
        updateState(now, 120, isFlagSet(120));
        updateState(now, 121, isFlagSet(121));
        updateState(now, 99, isFlagSet(99));
        updateState(now, 106, isFlagSet(106));
        updateState(now, 63, isFlagSet(63));
        updateState(now, 62, isFlagSet(62));
        updateState(now, 61, isFlagSet(61));
        updateState(now, 60, isFlagSet(60));
        updateState(now, 54, isFlagSet(54));
        updateState(now, 53, isFlagSet(53));
        updateState(now, 58, isFlagSet(58));
        updateState(now, 57, isFlagSet(57));
        updateState(now, 59, isFlagSet(59));
    }

    private boolean isFlagSet(int j)
    {
        if((flags[j] & 1) != 0)
            return true;
        return false;
    }

    public final void clear()
    {
        for(int i = 127; i >= 0; i--)
        {
            states[i] = 0;
            times[i] = 0L;
            streaks[i] = 0;
            counts[i] = 0;
            flags[i] = 0;
        }

    }

    public static int invert(int value)
    {
        // The result equals the bitwise complement ~value.
        return -1 - value;
    }

    public static int toUnsignedShort(short value)
    {
        int i;
        // Negative shorts are lifted into 0..65535, so -1 becomes 65535.
        for(i = value; i < 0; i += 65536);
        return i & 0xffff;
    }

    private void setFlag(int j, byte mask)
    {
        // Callers pass -64..63, which maps to slots 0..127; for example -3 maps to 61. Indices
        // outside that range are ignored.
        j += 64;
        if(j < 128 && j >= 0)
            flags[j] |= mask;
    }

    public final void setPrimaryFlag(int j)
    {
        setFlag(j, (byte)1);
    }

    public final void setSecondaryFlag(int j)
    {
        setFlag(j, (byte)2);
    }

    public final void clearSecondaryFlags()
    {
        for(int i = 127; i >= 0; i--)
            if((flags[i] & 2) != 0)
                flags[i] = 0;

    }

    public final byte[] readResource(String s)
    {
        byte[] result = null;
        try
        {
            InputStream in = getClass().getResourceAsStream(s);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte chunk[] = new byte[256];
            int i = 0;
            while ((i = in.read(chunk)) != -1)
                out.write(chunk, 0, i);
            result = out.toByteArray();
            out.close();
            in.close();
        }
        catch(Exception exception)
        {
            // The result is null when the resource is missing or the read fails.
            return result;
        }
        return result;
    }

    public final boolean openStoreWithData(String s, byte data[], int k)
    {
        if(store != null)
            return false;
        try
        {
            store = RecordStore.openRecordStore(s, true);
            if(store == null)
                return false;
            // The newest record ID is taken as the data record. A fresh store has no records and
            // gets data written as its first record, and false is returned.
            recordId = store.getNextRecordID() - 1;
            if(recordId <= 0)
            {
                writeRecord(data, k);
                return false;
            }
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    public static boolean openStore(String s)
    {
        if(store != null)
            return false;
        try
        {
            store = null;
            store = RecordStore.openRecordStore(s, true);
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

    public static void readRecord(byte data[], int i)
    {
        if(store == null)
            return;
        try
        {
            recordId = store.getNextRecordID() - 1;
            byte record[] = store.getRecord(recordId);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // At most i bytes are copied; fewer arrive when the record is shorter.
            dataIn.read(data, 0, i);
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
            s = dataIn.readUTF();
            byteIn.close();
            dataIn.close();
        }
        catch(Exception exception) { }
        return s;
    }

    public static void writeRecord(byte data[], int i)
    {
        if(store == null)
            return;
        try
        {
            recordId = store.getNextRecordID() - 1;
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.write(data, 0, i);
            byte record[] = byteOut.toByteArray();
            // An existing record is overwritten in place; otherwise the first record is added.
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
