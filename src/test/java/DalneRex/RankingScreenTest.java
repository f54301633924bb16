package DalneRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import server.ScoreServer;

/**
 * The ranking screen, opened from the title menu (entry 6), in one game: the nickname Form refuses
 * an empty name, Upload sends the stored bests to the stand-in server and shows the ranks it
 * answers, and with the server stopped the screen shows the error code.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingScreenTest
{
    static ScoreServer server;
    static GameCanvas canvas;
    static int answered;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new ScoreServer();
        server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.server.getAddress().getPort());
        canvas = Emulated.start();
        Emulated.waitFor("the title menu", 240000, Emulated::onTitleMenu);
        GameCanvas.nickname = ""; // as on a first start: no nickname kept yet
        Emulated.press(-3); // LEFT turns the ring to entry 6, the ranking
        Emulated.waitFor("the ring to turn", 10000, () -> GameCanvas.menuIndex == 6 && Emulated.onTitleMenu());
        Emulated.press(-5);
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
    }

    static int[] upload(int... records) throws Exception
    {
        System.arraycopy(records, 0, GameCanvas.bestRecord, 0, 4);
        Emulated.press(-3); // LEFT picks Upload
        Emulated.press(-5);
        Emulated.waitFor("the answer", 20000, () -> canvas.rankState == 40 || canvas.rankState == 70);
        answered = canvas.rankState;
        int[] shown = Arrays.copyOf(canvas.serverReply, 4);
        Emulated.waitFor("the screen to take keys", 5000, () -> canvas.errorBoxInset == 0);
        Emulated.press(-5); // any key returns to the records
        Emulated.waitFor("the records", 5000, () -> canvas.rankState == 20);
        return shown;
    }

    @Test(timeout = 300000)
    public void a_emptyNicknameIsRefused() throws Exception
    {
        Emulated.waitFor("the nickname prompt", 10000, () -> canvas.rankState == 14);
        while (canvas.rankState == 14)
        {
            Thread.sleep(300); // presses closer than that count as a double press
            Emulated.press(-5); // the prompt types out, then a confirm opens the Form
        }
        assertEquals(50, canvas.rankState);
        assertSame(canvas.form, DalneRex_2.display.getCurrent());
        canvas.nameField.setString("");
        canvas.commandAction(canvas.okCommand, canvas.form);
        assertEquals(50, canvas.rankState);
        assertSame(canvas.form, DalneRex_2.display.getCurrent());
        canvas.nameField.setString("rex");
        canvas.commandAction(canvas.okCommand, canvas.form);
        assertEquals(20, canvas.rankState);
        Emulated.waitFor("the ranking screen back", 5000, () -> DalneRex_2.display.getCurrent() == canvas);
        GameCanvas.nickname = "";
        Method load = GameCanvas.class.getDeclaredMethod("loadNickname");
        load.setAccessible(true);
        load.invoke(null); // kept in record "nick"
        assertEquals("rex", GameCanvas.nickname);
    }

    @Test(timeout = 120000)
    public void b_uploadShowsTheRanks() throws Exception
    {
        assertArrayEquals(new int[] {1, 1, 1, 1}, upload(5, 3600, 3, 400));
        assertArrayEquals(new int[] {2, 1, 2, 1}, upload(4, 7200, 2, 500));
    }

    /**
     * Uploads through a server whose operator look-up names this operator and whose subscriber
     * look-up answers without success; every other page fails. Gives the error code shown.
     */
    static int uploadWithOperator(final String operator) throws Exception
    {
        HttpServer lookup = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lookup.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String answer = path.endsWith("/api_getuid.jsp") ? "<operator>" + operator + "</operator><Host>uid.host</Host><Url>uid</Url>"
                    : path.endsWith("/AuthCS") ? "<result>refused</result>" : null;
            ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length());
            if (answer != null)
                ex.getResponseBody().write(answer.getBytes("ISO-8859-1"));
            ex.close();
        });
        lookup.start();
        System.setProperty("http.proxyPort", "" + lookup.getAddress().getPort());
        try
        {
            upload(5, 3600, 3, 400);
        }
        finally
        {
            lookup.stop(0);
            System.setProperty("http.proxyPort", "" + server.server.getAddress().getPort());
        }
        assertEquals(70, answered);
        return canvas.errorCode;
    }

    @Test(timeout = 120000)
    public void bb_aFailedUidOrSubscriberLookUpIsAnError() throws Exception
    {
        assertEquals(-12, uploadWithOperator("FET")); // the uid page fails
        assertEquals(-12, uploadWithOperator("CHT")); // no subscriber number
    }

    @Test(timeout = 120000)
    public void c_stoppedServerShowsTheErrorCode() throws Exception
    {
        server.stop();
        upload(5, 3600, 3, 400);
        assertEquals(70, answered);
        assertEquals(-12, canvas.errorCode);
    }
}
