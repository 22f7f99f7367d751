/*
 * Stand-in for the game's score server, which can't be had here. It is not the real server: a small
 * HTTP server on this machine that keeps players and scores in memory and answers the two requests
 * as GameScreen reads them. The game reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it takes whatever absolute URL the request
 * carries and reads only its query.
 *
 *   a=NAME,CZ                          -> the new player's numeric id
 *   b=ID,CZ,score,time,level,platform  -> x|rank|score|N1|S1|...|N5|S5|
 *   anything else, or an unknown id    -> !|text
 *
 * Start: java -cp target/classes scoreserver.ScoreServer PORT
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    private final Map<Integer, String> names = new LinkedHashMap<Integer, String>();
    private final Map<Integer, Integer> scores = new LinkedHashMap<Integer, Integer>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        ScoreServer s = new ScoreServer();
        s.start(Integer.parseInt(args[0]));
        System.out.println("ScoreServer listening on 127.0.0.1:" + s.server.getAddress().getPort());
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = answer(ex.getRequestURI().getRawQuery()).getBytes("ISO-8859-1");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    synchronized String answer(String query) {
        if (query == null || query.length() < 2 || query.charAt(1) != '=')
            return "!|Chybny pozadavek";
        String[] f = query.substring(2).split(",", -1);
        try {
            if (query.charAt(0) == 'a' && f.length == 2) {
                int id = names.size() + 1;
                names.put(id, decodeName(f[0]));
                return String.valueOf(id);
            }
            if (query.charAt(0) == 'b' && f.length == 6) {
                int id = Integer.parseInt(f[0]);
                if (!names.containsKey(id))
                    return "!|Neznamy hrac";
                int sent = Integer.parseInt(f[2]);
                Integer kept = scores.get(id);
                int score = kept == null ? sent : Math.max(kept, sent);
                scores.put(id, score);

                int rank = 1;
                List<Integer> top = new ArrayList<Integer>(scores.keySet());
                for (int other : top)
                    if (scores.get(other) > score)
                        rank++;
                top.sort((x, y) -> scores.get(y) - scores.get(x));

                StringBuilder sb = new StringBuilder("x|" + rank + "|" + score + "|");
                for (int i = 0; i < 5; i++) {
                    if (i < top.size())
                        sb.append(names.get(top.get(i))).append('|').append(scores.get(top.get(i))).append('|');
                    else
                        sb.append("||");
                }
                return sb.toString();
            }
        } catch (NumberFormatException e) {
            // falls through to the error answer
        }
        return "!|Chybny pozadavek";
    }

    // Reverses GameScreen.encodeName: A-Z and 0-9 stand as they are, any other character is two
    // lower-case letters holding its high and low nibble.
    private static String decodeName(String encoded) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c >= 'a' && c <= 'p' && i + 1 < encoded.length())
                sb.append((char) (((c - 'a') << 4) | (encoded.charAt(++i) - 'a')));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
