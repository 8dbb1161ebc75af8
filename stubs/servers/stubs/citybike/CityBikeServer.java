/*
 * Serves one HTML page for any path. handle checks the method, query decodes the raw query string
 * into an ordered map, and page renders that map as a table with four links: three to other URI
 * schemes, and one back to this server with page=help. The language, darkMode and paymentAdded
 * parameters choose the page's wording, colours and status line, and esc escapes every value and
 * the path before they go into the HTML. No state is kept between requests, so each answer depends
 * only on the method and the URL.
 */
package stubs.citybike;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the city bike / scooter web page that CityBikeFragment shows in a WebView
 * (CityBikeUrlLoader loads {@code citybikeUrl?instanceId=&language=&paymentAdded=&darkMode=&ownerId=}).
 * The plain page shows what it was given and offers the links the app handles:
 * {@code kollektivkameratene://addPayment}, {@code kollektivkameratene://buyTicket}, an external
 * {@code bolt://action...} app link, and one link inside the site (which the WebView loads). JDK only.
 * <p>
 * Run: {@code java stubs/servers/stubs/citybike/CityBikeServer.java PORT} (bind host from
 * {@code -Dstubs.host}, default 127.0.0.1); the app's {@code Environment.citybikeUrl} is then
 * {@code http://HOST:PORT/} (any path is served).
 */
public final class CityBikeServer {

    /**
     * Prefix of the addPayment and buyTicket links; this server only writes these URLs into the
     * page and never handles them itself.
     */
    static final String APP_SCHEME = "kollektivkameratene://";

    public static void main(String[] args) throws IOException {
        // The port comes from the first argument, or 8082 when there is none; a non-numeric
        // argument throws NumberFormatException before anything binds.
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("City bike stand-in on http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
    }

    /** Starts the server (port 0 picks a free port). */
    public static HttpServer start(int port) throws IOException {
        // The bind host comes from the stubs.host system property; a backlog of 0 leaves the queue
        // length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("stubs.host", "127.0.0.1"), port), 0);
        // The root context matches every path by prefix, so any URL on this host gets the page.
        server.createContext("/", CityBikeServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
            // Any method other than GET or HEAD gets a plain-text 405.
            status = 405;
            body = "Only GET is supported".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        } else if (ex.getRequestURI().getPath().equals("/favicon.ico")) {
            // Browser favicon requests get an empty 404 instead of a full page.
            status = 404;
            body = new byte[0];
        } else {
            // The raw query keeps its percent escapes so that query can split on & and = before
            // decoding; decoding the whole string first would let an encoded & or = split a value.
            body = page(query(ex.getRequestURI().getRawQuery()), ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        // no-store makes the WebView fetch again on each load, so the table always shows the
        // current parameters.
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // A length of -1 means no response body, used for HEAD and for the empty 404; otherwise
        // the exact byte count is sent as Content-Length.
        ex.sendResponseHeaders(status, "HEAD".equals(ex.getRequestMethod()) || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // HEAD still builds the body so that it gets the same status and headers, but writes
            // nothing; closing the stream ends the exchange.
            if (!"HEAD".equals(ex.getRequestMethod())) {
                out.write(body);
            }
        }
    }

    /**
     * Splits into pairs before decoding; empty pairs are skipped, a pair without = maps to an
     * empty string, and a repeated key keeps its first position but its last value, so a=1&b&a=2
     * gives {a=2, b=}. A null raw query gives an empty map.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static String page(Map<String, String> p, String path) {
        // Codes must match as a whole and are case sensitive, so nb gives Norwegian text but nb-NO
        // or NB give English, as does a missing language.
        boolean norwegian = p.getOrDefault("language", "").matches("nb|nn|no|da|sv");
        // Only the text true, in any case, turns a flag on; a missing parameter is null, which
        // equalsIgnoreCase treats as false.
        boolean dark = "true".equalsIgnoreCase(p.get("darkMode"));
        boolean paymentAdded = "true".equalsIgnoreCase(p.get("paymentAdded"));
        // The help link keeps instanceId, escaped and joined with &amp; as HTML requires, and adds
        // page=help. For instanceId=7 it is ?instanceId=7&amp;page=help, which the browser
        // resolves against the current path.
        String self = "?" + (p.containsKey("instanceId") ? "instanceId=" + esc(p.get("instanceId")) + "&amp;" : "") + "page=help";
        StringBuilder rows = new StringBuilder();
        // The five parameters in a fixed order, each row's cell id equal to its key; a missing one
        // shows (missing) rather than an empty cell, so absent and empty values can be told apart.
        // Other parameters are not shown.
        for (String key : new String[]{"instanceId", "language", "paymentAdded", "darkMode", "ownerId"}) {
            String value = p.get(key);
            rows.append("<tr><th>").append(key).append("</th><td id=\"").append(key).append("\">")
                    .append(value == null ? "<em>(missing)</em>" : esc(value)).append("</td></tr>\n");
        }
        // The path is added to the intro only when it is longer than "/", and it is escaped like
        // the values.
        return "<!DOCTYPE html>\n<html lang=\"" + (norwegian ? "no" : "en") + "\"><head><meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>City bike (stand-in)</title>\n<style>body{font-family:sans-serif;margin:16px;"
                + (dark ? "background:#121212;color:#eee}a{color:#8ab4f8}" : "background:#fff;color:#222}a{color:#0b57d0}")
                + " table{border-collapse:collapse;margin:12px 0}th,td{text-align:left;padding:4px 8px;border-bottom:1px solid #888}"
                + " .btn{display:block;margin:10px 0;padding:12px;border:1px solid;border-radius:8px;text-decoration:none}</style>\n"
                + "</head><body class=\"" + (dark ? "dark" : "light") + "\">\n"
                + "<h1>" + (norwegian ? "Bysykkel og sparkesykkel" : "City bike and scooter") + "</h1>\n"
                + "<p>" + (norwegian ? "Testside som står i stedet for bysykkeltjenesten." : "Stand-in page for the city bike service.")
                + (path.length() > 1 ? " (" + esc(path) + ")" : "") + "</p>\n"
                + "<table>\n" + rows + "</table>\n"
                + "<p id=\"status\">" + (paymentAdded
                    ? (norwegian ? "Betalingsmåte er lagt til." : "A payment method is added.")
                    : (norwegian ? "Ingen betalingsmåte er lagt til ennå." : "No payment method is added yet.")) + "</p>\n"
                + "<a class=\"btn\" id=\"addPayment\" href=\"" + APP_SCHEME + "addPayment\">"
                + (norwegian ? "Legg til betalingsmåte" : "Add payment method") + "</a>\n"
                + "<a class=\"btn\" id=\"buyTicket\" href=\"" + APP_SCHEME + "buyTicket\">"
                + (norwegian ? "Kjøp billett" : "Buy ticket") + "</a>\n"
                + "<a class=\"btn\" id=\"scooter\" href=\"bolt://action/scooters\">"
                + (norwegian ? "Åpne sparkesykkel-appen" : "Open the scooter app") + "</a>\n"
                + "<a class=\"btn\" id=\"help\" href=\"" + self + "\">" + (norwegian ? "Hjelp" : "Help") + "</a>\n"
                + "</body></html>\n";
    }

    /**
     * & must be replaced first, or the & of each entity added later would be escaped again; quotes
     * are escaped because instanceId is placed inside an href attribute.
     */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
