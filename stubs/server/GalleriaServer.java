/*
 * Stand-in for the galleria server, which can't be had here. It answers the one call that the
 * app makes, GET /f/CheckNotifyF.jsp, with the counts of unread notifications of the LK session
 * named in the request's Cookie header, as JSON; a session it doesn't know gets zeros. The unread
 * notifications come from a data file, one "<LK cookie value> <comment|follow|heart|bookmark|message>"
 * a line (see notifications.txt beside this file).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GalleriaServer {

    private static final String[] KINDS = {"comment", "follow", "heart", "bookmark", "message"};

    private final Map<String, Map<String, Integer>> mUnread = new HashMap<>();
    private final HttpServer mServer;
    /** How many CheckNotifyF.jsp requests have come in. */
    public final AtomicInteger requests = new AtomicInteger();

    public GalleriaServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2) {
                mUnread.computeIfAbsent(fields[0], k -> new HashMap<>()).merge(fields[1], 1, Integer::sum);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/f/CheckNotifyF.jsp", this::checkNotify);
        mServer.start();
    }

    private void checkNotify(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, Integer> counts = mUnread.getOrDefault(lk(exchange.getRequestHeaders().getFirst("Cookie")), Map.of());
        StringBuilder json = new StringBuilder();
        for (String kind : KINDS) {
            json.append(json.length() == 0 ? "{" : ",").append("\"notify_").append(kind).append("\":")
                    .append(counts.getOrDefault(kind, 0));
        }
        byte[] body = json.append("}").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The value of the LK cookie in a Cookie header, or "" where there is none. */
    private static String lk(String cookieHeader) {
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("LK")) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    public void stop() {
        mServer.stop(0);
    }
}
