package DalneRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.ScoreServer;

public class RankingUploadTest
{
    static ScoreServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new ScoreServer();
        server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    static int[] upload(String nickname, String record) throws Exception
    {
        AuthClient client = new AuthClient();
        assertEquals(0, client.startAuth("80066", nickname));
        int[] rankData = new int[8];
        assertEquals(0, client.exchangeData(record, rankData, 2));
        client.closeConnection();
        return rankData;
    }

    @Test
    public void uploadAnswersRanksAmongHeldRecords() throws Exception
    {
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1, 1}, upload("ann", "5*100*3*40"));
        int[] ranks = upload("bob", "7*90*3*50");
        assertEquals(1, ranks[0]);
        assertEquals(2, ranks[1]);
        assertEquals(1, ranks[2]);
        assertEquals(1, ranks[3]);
    }

    @Test
    public void stoppedServerGivesTheErrorCode() throws Exception
    {
        ScoreServer stopped = new ScoreServer();
        stopped.start(0);
        String port = "" + stopped.server.getAddress().getPort();
        stopped.stop();
        System.setProperty("http.proxyPort", port);
        try
        {
            assertEquals(-3, new AuthClient().startAuth("80066", "ann"));
        }
        finally
        {
            System.setProperty("http.proxyPort", "" + server.server.getAddress().getPort());
        }
    }
}
