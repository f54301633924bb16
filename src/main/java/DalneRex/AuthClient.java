/*
 * Authenticates the player with a score service over HTTP, then sends encoded records through one
 * open connection. startAuth asks a lookup service which mobile operator the device uses. It gets
 * the user id either from a second lookup or, for one operator, from a subscriber service, then
 * opens a POST connection to authUrl and returns 0 or a negative code. exchangeData writes an
 * operation byte and encoded fields and reads integer results back, and closeConnection releases
 * the connection. Every request goes through the single connection field, so calls share that
 * state.
 */
package DalneRex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class AuthClient
{
    HttpConnection connection;
    Random random;
    String gameId;
    String playerName;
    /**
     * When true, exchangeData sets bit 8 of every operation and the MIDlet constructor skips
     * reading its GameID property.
     */
    public static boolean enabled = true;
    public static String authUrl = "http://auth.publisher.example/httpscore/cht";
    /**
     * Set by startAuth to the operator-tagged id, cut at the first '*'.
     */
    String userId;

    AuthClient()
    {
        this.connection = null;
        this.random = new Random();
        this.userId = null;
        this.gameId = null;
        this.playerName = null;
    }

    /**
     * Returns the trimmed text between the first opening tag and the first closing tag, or an
     * empty string if either tag is missing; for example, "<uid> 42 </uid>" with "uid" gives "42".
     */
    private static String extractTag(String xml, String tagName)
    {
        String openTag = "<" + tagName + ">";
        int openIndex = xml.indexOf(openTag);
        int closeIndex = xml.indexOf("</" + tagName + ">");
        if (openIndex >= 0 && closeIndex >= 0)
        {
            int contentStart = openIndex + openTag.length();
            return xml.substring(contentStart, closeIndex).trim();
        }
        return "";
    }

    /**
     * Reads the whole response one byte at a time, taking each byte as a char. Returns the subno
     * tag only when "success" appears after the first character, and null otherwise.
     */
    private String fetchSubscriberNo() throws IOException
    {
        InputStream is = null;
        String subscriberNo = null;

        try
        {
            this.connection = (HttpConnection)Connector.open(
                    "http://online.emome.net/membersvc/AuthCS?serviceId=cs1", Connector.READ_WRITE, true);
        }
        catch (Exception e)
        {
            // ignore
        }
        StringBuffer sb = new StringBuffer(256);
        String xmlResponse = null;

        try
        {
            is = this.connection.openInputStream();
            int ch;
            while (true)
            {
                ch = is.read();
                if (ch == -1)
                    break;
                sb.append((char)ch);
            }

            xmlResponse = sb.toString();
        }
        catch (Exception e)
        {}
        finally
        {
            if (is != null)
                is.close();
            if (this.connection != null)
                this.connection.close();
        }

        if (xmlResponse.indexOf("success") > 0)
            subscriberNo = extractTag(xmlResponse, "subno");

        return subscriberNo;
    }

    /**
     * Returns {operator, null} for the operator whose id later comes from fetchSubscriberNo. For
     * the three other codes, it returns {operator, uid} once a second request to the returned host
     * and path gives a non-empty reply. In every other case it returns null.
     */
    private String[] fetchOperatorInfo() throws IOException
    {
        InputStream is = null;

        try
        {
            this.connection = (HttpConnection)Connector.open(
                    "http://wap.publisher.example/api_getuid.jsp", Connector.READ, true);
        }
        catch (Exception e)
        {
            // ignore
        }
        StringBuffer sb = new StringBuffer(256);
        String xmlResponse = null;

        try
        {
            is = this.connection.openInputStream();
            int ch;
            while (true)
            {
                ch = is.read();
                if (ch == -1)
                    break;
                sb.append((char)ch);
            }
            xmlResponse = sb.toString();
        }
        catch (Exception e)
        {}
        finally
        {
            if (is != null)
                is.close();
            if (this.connection != null)
                this.connection.close();
        }

        String operator = extractTag(xmlResponse, "operator");
        String host = extractTag(xmlResponse, "Host");
        String uidUrl = extractTag(xmlResponse, "Url");

        if (this.connection != null)
            this.connection.close();

        String[] result = new String[2];
        if (operator.equals("CHT"))
        {
            result[0] = operator;
            return result;
        }
        else if (operator.equals("TCC") || operator.equals("VIBO") || operator.equals("FET"))
        {
            try
            {
                this.connection = (HttpConnection)Connector.open(
                        "http://" + host + "/" + uidUrl, Connector.READ, true);
            }
            catch (Exception e)
            {
                // ignore
            }
            // The buffer is emptied so the second reply is not appended to the first.
            sb.delete(0, sb.length());
            xmlResponse = "";

            try
            {
                is = this.connection.openInputStream();
                int ch;
                while (true)
                {
                    ch = is.read();
                    if (ch == -1)
                        break;
                    sb.append((char)ch);
                }

                xmlResponse = sb.toString();
            }
            catch (Exception e)
            {}
            finally
            {
                if (is != null)
                    is.close();
                if (this.connection != null)
                    this.connection.close();
            }

            if (xmlResponse.length() != 0)
            {
                result[0] = operator;
                if (result[0].equals("HTTP"))
                    return null;
                result[1] = extractTag(xmlResponse, "uid");
                return result;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns 0 with the POST connection left open for exchangeData. It returns -3 when the
     * operator lookup fails or names no supported operator, -1 when the id lookup fails, and -2
     * when the connection cannot be opened.
     */
    final int startAuth(String gameIdText, String nickname) throws IOException
    {
        String taggedUid = null;
        String[] operatorInfo = null;

        try
        {
            operatorInfo = fetchOperatorInfo();
            if (operatorInfo[0].equals("HTTP"))
                return -3;
        }
        catch (Exception e)
        {
            return -3;
        }

        try
        {
            if (operatorInfo[0].equals("CHT"))
            {
                if ((operatorInfo[1] = fetchSubscriberNo()) == null)
                    return -1;
                taggedUid = "[CHT]" + operatorInfo[1];
            }
            else if (operatorInfo[0].equals("FET"))
                taggedUid = "[FET]" + operatorInfo[1];
            else if (operatorInfo[0].equals("TCC"))
                taggedUid = "[TCC]" + operatorInfo[1];
            else if (operatorInfo[0].equals("VIBO"))
                taggedUid = "[VIBO]" + operatorInfo[1];
        }
        catch (Exception e)
        {
            return -1;
        }

        // Only the part before the first '*' is kept; for example, an id ending in "123*9" is cut
        // after "123".
        if (taggedUid.indexOf("*") >= 0)
            this.userId = taggedUid.substring(0, taggedUid.indexOf("*"));
        else
            this.userId = taggedUid;

        this.gameId = gameIdText;
        this.playerName = nickname;

        try
        {
            this.connection = (HttpConnection)Connector.open(
                    authUrl, Connector.READ_WRITE, true);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-Type",
                    "application/application/x-www-form-urlencoded");
        }
        catch (Exception e)
        {
            if (this.connection != null)
                this.connection.close();
            return -2;
        }

        return 0;
    }

    final void closeConnection() throws IOException
    {
        if (this.connection != null)
            this.connection.close();
    }

    // Reverses the characters, interleaves random padding bytes and XORs everything with 0xEF
    private String encodeString(String text)
    {
        int len = text.length();
        char[] src = text.toCharArray();
        char[] dst = null;
        int i = 0;

        // The output is twice as long: source chars go in reverse order at even indices, each
        // followed by a random byte. For example, "ab" becomes b, r1, a, r2 before the XOR.
        dst = new char[len * 2];
        for (i = 0; i < len; i++)
        {
            int pos = ((len - 1 - i) << 1);
            dst[pos] = src[i];
            dst[pos + 1] = (char) (this.random.nextInt() & 0xFF);
        }

        for (i = 0; i < len * 2; i++)
            dst[i] = (char) (dst[i] ^ 0xEF);

        return new String(dst);
    }

    /**
     * Needs a prior successful startAuth and a record containing '*'; the hash of the record's
     * first field is sent with it. When the low two bits of op are 2, eight ints are read into
     * data and 0 is returned; other ops read five ints and return data[3]. A reply other than the
     * expected marker, including none read because of a failure, gives -5, and -6 means there is
     * no connection.
     */
    final int exchangeData(String record, int[] data, int op) throws IOException
    {
        if (this.connection == null)
            return -6;

        String firstField = record.substring(0, record.indexOf("*"));
        String encodedRecord = encodeString(record);
        String encodedHash = encodeString(Integer.toString(firstField.hashCode()));
        DataInputStream dis = null;
        DataOutputStream dos = null;
        int result = 0;

        if (enabled)
            op |= 8;

        String reply = null;
        try
        {
            dos = this.connection.openDataOutputStream();
            // Wire order is one op byte followed by five UTF strings; only the player name is sent
            // unencoded.
            dos.write(op);
            dos.writeUTF(this.playerName);
            dos.writeUTF(encodeString(this.userId));
            dos.writeUTF(encodeString(this.gameId));
            dos.writeUTF(encodedRecord);
            dos.writeUTF(encodedHash);

            dis = this.connection.openDataInputStream();

            if (data != null)
            {
                int length = ((op & 3) == 2) ? 8 : 5;
                for (int i = 0; i < length; i++)
                    data[i] = dis.readInt();
            }

            result = ((op & 3) == 2) ? 0 : data[3];
            reply = dis.readUTF();
            if (!reply.equals("8F8F8F"))
                reply = null;
        }
        catch (Exception e)
        {
            result = -2;
        }
        finally
        {
            if (dis != null)
                dis.close();
            if (dos != null)
                dos.close();
        }

        if (reply == null)
            result = -5;

        return result;
    }
}
