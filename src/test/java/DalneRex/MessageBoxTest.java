/*
 * Checks that MessageBox cuts a message's text from the file holding its id: msg128.bin is written
 * into the test classpath root, read for two ids, then deleted.
 */
package DalneRex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class MessageBoxTest
{
    @Test
    public void readsEachMessageFromItsOffsetToTheNext() throws Exception
    {
        // Ids from 127 * 128 on are in msg128.bin: a count of 3 offsets (0, 2, 5), then the text.
        byte[] file = {3, 0, 0, 0, 2, 0, 5, 0, 'A', 'B', 'c', 'd', 'e'};
        File msg = new File(new File(MessageBoxTest.class.getResource("/").toURI()), "msg128.bin");
        FileOutputStream out = new FileOutputStream(msg);
        out.write(file);
        out.close();
        try
        {
            MessageBox box = new MessageBox();
            // 127 << 7 is 16256, the file's first id, so its text runs from offset 0 to 2.
            assertEquals("AB", box.getMessage(127 << 7));
            assertEquals("cde", box.getMessage((127 << 7) + 1));
        }
        finally
        {
            msg.delete();
        }
    }
}
