/*
 * Stand-in for the iraka server, which can't be had here: a small HTTP server on loopback that
 * keeps an unread message count per session cookie.
 *   POST /api/messages?session=ID           a message sent to session ID: its count goes up by one
 *   GET  /api/notifications/unread-count    {"count": N} for the caller's "session" cookie, 401 without
 * Start it alone with: java stubs/mg/iraka/stubs/IrakaServerStub.java [port]
 */
package mg.iraka.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IrakaServerStub implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Integer> unread = new ConcurrentHashMap<>();

    public IrakaServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/messages", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String session = query != null && query.startsWith("session=") ? query.substring(8) : null;
            if (!"POST".equals(exchange.getRequestMethod()) || session == null || session.isEmpty()) {
                respond(exchange, 400, "{\"error\":\"POST with ?session=ID\"}");
                return;
            }
            respond(exchange, 201, "{\"count\": " + unread.merge(session, 1, Integer::sum) + "}");
        });
        server.createContext("/api/notifications/unread-count", exchange -> {
            String session = sessionCookie(exchange);
            if (session == null) respond(exchange, 401, "{\"error\":\"not signed in\"}");
            else respond(exchange, 200, "{\"count\": " + unread.getOrDefault(session, 0) + "}");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String sessionCookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String cookie : header.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("session")) return pair[1];
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        IrakaServerStub stub = new IrakaServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("iraka server stub on " + stub.url());
    }
}
