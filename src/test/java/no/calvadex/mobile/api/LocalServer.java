package no.calvadex.mobile.api;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.calvadex.mobile.favorites.ServicesTestSupport;

/** HTTP server on 127.0.0.1 (free port) that records each request and answers queued replies. */
final class LocalServer implements AutoCloseable {
    static final class Request {
        String method;
        String pathAndQuery;
        Map<String, String> headers = new LinkedHashMap<>();
        String body;

        /**
         * Matches names ignoring case, since the server may store header names in a different case
         * than the app sent them.
         */
        String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            return null;
        }
    }

    private static final class Reply {
        int status;
        String[] headers;
        String body;
    }

    final List<Request> requests = new ArrayList<>();
    private final ArrayDeque<Reply> replies = new ArrayDeque<>();
    private final HttpServer server;
    final String baseUrl;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.pathAndQuery = exchange.getRequestURI().toString();
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                // Only the first value of a repeated header is kept.
                r.headers.put(e.getKey(), e.getValue().get(0));
            }
            r.body = read(exchange.getRequestBody());
            Reply reply;
            // The lambda's this is the LocalServer, so this block shares a lock with reply() and
            // last().
            synchronized (this) {
                requests.add(r);
                // An empty queue yields null, which the step below replaces with a default reply.
                reply = replies.isEmpty() ? null : replies.poll();
            }
            if (reply == null) {
                reply = new Reply();
                reply.status = 200;
                reply.headers = new String[0];
                reply.body = "";
            }
            // Headers are read as name, value pairs; an odd trailing name is skipped, so ("A",
            // "1", "B") adds only A.
            for (int i = 0; i + 1 < reply.headers.length; i += 2) {
                exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange that no body follows, while 0 would mean a chunked
            // body, so an empty reply body sends -1.
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // Built after start, from the port the system actually bound.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Queues a reply; headers are name, value pairs. */
    synchronized LocalServer reply(int status, String body, String... headers) {
        Reply r = new Reply();
        r.status = status;
        r.body = body;
        // The varargs array is kept as given, so a reply with no headers holds an empty array.
        r.headers = headers;
        replies.add(r);
        return this;
    }

    synchronized Request last() {
        // The most recent request; throws IndexOutOfBoundsException when nothing has been recorded
        // yet.
        return requests.get(requests.size() - 1);
    }

    /** Points the app's server URLs (Environment) at this server. */
    LocalServer install() throws Exception {
        // Both app server URLs point at the same base, so every request lands here.
        ServicesTestSupport.pointAt(baseUrl, baseUrl);
        ServicesTestSupport.pointEnturAt(baseUrl);
        return this;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // The body is decoded as UTF-8, matching how replies are encoded.
        return out.toString("UTF-8");
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
