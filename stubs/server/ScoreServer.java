/*
 * Stand-in for the game's sign-in and score server, which can't be had: a small HTTP server for
 * this machine. The game reaches it as an HTTP proxy (http.proxyHost/http.proxyPort), so it
 * answers whatever host the game names:
 *   GET  .../api_getuid.jsp  the operator look-up: operator FET, the uid page on the same host;
 *   GET  .../uid             a uid for the caller;
 *   POST .../httpscore/cht   the score upload: it keeps the uploaded records by player and answers
 *                            each of the four with its rank among the records it holds.
 * Start: java -cp target/classes server.ScoreServer [port]   (default port 8080)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ScoreServer implements HttpHandler {

    /** Best records by player (the operator name and uid, then the nickname). */
    final Map<String, int[]> records = new HashMap<String, int[]>();
    int nextUid = 1;
    public HttpServer server;

    public static void main(String[] args) throws IOException {
        ScoreServer s = new ScoreServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("score server on port " + s.server.getAddress().getPort());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] answer;
        if (path.endsWith("/api_getuid.jsp")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            answer = ("<operator>FET</operator><Host>" + host + "</Host><Url>uid</Url>").getBytes("ISO-8859-1");
        } else if (path.endsWith("/uid")) {
            answer = ("<uid>09" + (10000000 + nextUid++) + "</uid>").getBytes("ISO-8859-1");
        } else if (path.endsWith("/httpscore/cht") && "POST".equals(ex.getRequestMethod())) {
            answer = upload(new DataInputStream(ex.getRequestBody()));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, answer.length);
        OutputStream out = ex.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** Reads op, nickname and the four encoded strings; answers 8 ints and the closing mark. */
    byte[] upload(DataInputStream in) throws IOException {
        in.readUnsignedByte();
        String nickname = in.readUTF();
        String player = decode(in.readUTF()) + "/" + nickname;
        decode(in.readUTF());
        String[] parts = decode(in.readUTF()).split("\\*");
        int[] uploaded = new int[4];
        for (int i = 0; i < 4; i++)
            uploaded[i] = Integer.parseInt(parts[i].trim());
        in.readUTF();
        int[] best = records.get(player);
        if (best == null)
            records.put(player, best = uploaded);
        for (int i = 0; i < 4; i++)
            best[i] = Math.max(best[i], uploaded[i]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 4; i++)
            out.writeInt(rank(i, best[i]));
        for (int i = 0; i < 4; i++)
            out.writeInt(records.size());
        out.writeUTF("8F8F8F");
        return bytes.toByteArray();
    }

    /** 1 + the number of players with a higher record in that column. */
    int rank(int column, int value) {
        int rank = 1;
        for (Iterator<int[]> it = records.values().iterator(); it.hasNext();)
            if (it.next()[column] > value)
                rank++;
        return rank;
    }

    /** Undoes the client's encoding: XOR 0xEF, keep the even characters, reverse them. */
    static String decode(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = s.length() - 2; i >= 0; i -= 2)
            b.append((char) (s.charAt(i) ^ 0xEF));
        return b.toString();
    }
}
