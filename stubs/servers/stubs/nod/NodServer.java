package stubs.nod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the NFC inspection (NOD) server that the app's NodClient talks to
 * (no/cytetec/client/NodClient, NfcMediaHandler, commands/*Parser, InspectMediumListenerImpl,
 * no/calvadex/inspection/xml/InspectionXmlHandler). It checks no secret: the Authorization header
 * is not read. One session:
 * <ol>
 * <li>{@code POST <base>/services/client/group/{staticDesfireInspection|staticULInspection}/nodsession}
 *     with the {@code ctx:context} XML: answers 303 with {@code Location: <base>/services/client/session/{id}}.</li>
 * <li>{@code GET} the session (the 303 target): 200, {@code Location} = the session, and a
 *     {@code cmd:commands} document with one expected {@code apdu:apduFrame} (DESFire GetVersion, or an
 *     Ultralight READ of pages 4-7).</li>
 * <li>{@code POST} the command results to the session: 200 with an {@code im:inspectMedium} command
 *     (not expected, so the client's loop ends) carrying code, description, contract id and the
 *     Base64 inspection XML built from {@code stubs/servers/data/nod/inspection.xml}.</li>
 * </ol>
 * Run: {@code java stubs/servers/stubs/nod/NodServer.java PORT [TEMPLATE]} (bind host from
 * {@code -Dstubs.host}, default 127.0.0.1); the app's {@code Environment.enturNodUrl} is then
 * {@code http://HOST:PORT/nod} (no trailing slash; any prefix before /services works). JDK only.
 */
public final class NodServer {

    static final String CTX_NS = "http://transit.example/nod/client/context";
    static final String CMD_NS = "http://ioas.no/nod/client/commands";
    static final String APDU_NS = "http://ioas.no/nod/client/commands/desfire/apdu";
    static final String IM_NS = "http://ioas.no/nod/client/commands/inspectmedium";
    static final Pattern START = Pattern.compile("^(.*)/services/client/group/([^/]+)/nodsession$");
    static final Pattern SESSION = Pattern.compile("^(.*)/services/client/session/([^/]+)$");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx");

    /** group id by session id; a finished session maps to "" (then 410 Gone). */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final String template;

    NodServer(String template) {
        this.template = template;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8083, args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("NOD stand-in on http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/nod");
    }

    /** Starts the server with the default data file (run from the project root); port 0 picks a free port. */
    public static HttpServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts the server (port 0 picks a free port); a null template loads the default file. */
    public static HttpServer start(int port, Path templateFile) throws IOException {
        Path file = templateFile != null ? templateFile : Paths.get("stubs/servers/data/nod/inspection.xml");
        String template = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll("(?s)<!--.*?-->\\s*", "");
        NodServer nod = new NodServer(template);
        HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("stubs.host", "127.0.0.1"), port), 0);
        server.createContext("/", nod::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher start = START.matcher(path);
            Matcher session = SESSION.matcher(path);
            if (start.matches()) {
                String group = start.group(2);
                if (!"POST".equals(method)) {
                    send(ex, 405, null, "Only POST starts a session");
                } else if (!group.equals("staticDesfireInspection") && !group.equals("staticULInspection")) {
                    send(ex, 404, null, "Unknown group " + group);
                } else if (!body.contains("context") || !body.contains(CTX_NS)) {
                    send(ex, 400, null, "Expected a ctx:context document in namespace " + CTX_NS);
                } else {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, group);
                    send(ex, 303, sessionUrl(ex, start.group(1), id), "");
                }
            } else if (session.matches()) {
                String id = session.group(2);
                String group = sessions.get(id);
                String location = sessionUrl(ex, session.group(1), id);
                if (group == null) {
                    send(ex, 404, null, "No such session");
                } else if (group.isEmpty()) {
                    send(ex, 410, null, "Session finished");
                } else if ("GET".equals(method)) {
                    send(ex, 200, location, readCommand(group));
                } else if ("POST".equals(method)) {
                    sessions.put(id, "");
                    send(ex, 200, location, inspectMedium(group, body));
                } else {
                    send(ex, 405, null, "Only GET and POST");
                }
            } else {
                send(ex, 404, null, "Not a NOD path: " + path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, null, "Internal error: " + e);
        }
    }

    private static String sessionUrl(HttpExchange ex, String prefix, String id) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
        }
        return "http://" + host + prefix + "/services/client/session/" + id;
    }

    private static void send(HttpExchange ex, int status, String location, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status < 300 ? "application/xml; charset=utf-8" : "text/plain; charset=utf-8");
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** First round: one expected APDU frame, so the client answers with the card's response. */
    static String readCommand(String group) {
        boolean desfire = group.equals("staticDesfireInspection");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<cmd:commands xmlns:cmd=\"" + CMD_NS + "\" xmlns:apdu=\"" + APDU_NS + "\">\n"
                + "  <cmd:command cmdID=\"1\" expectedResult=\"true\">\n"
                + "    <apdu:apduFrame handleAF=\"" + desfire + "\"><apdu:frame>" + (desfire ? "60" : "3004") + "</apdu:frame></apdu:apduFrame>\n"
                + "  </cmd:command>\n"
                + "</cmd:commands>\n";
    }

    /** Last round: the inspection result; the command is not expected, so the session ends. */
    String inspectMedium(String group, String results) {
        Matcher m = Pattern.compile("<response>\\s*([0-9A-Fa-f]+)\\s*</response>").matcher(results);
        String response = m.find() ? m.group(1) : null;
        boolean read = response != null && results.matches("(?s).*<result>\\s*20[01]\\s*</result>.*");
        String code = read ? "200" : "404";
        String description = read ? "Valid ticket found" : "The travel card could not be read";
        // A stable serial number per card answer, in int range as the app reads it.
        String serial = String.valueOf(((read ? response.toUpperCase() : "none").hashCode() & 0x7fffffff) % 1_000_000_000);
        String image = read ? fill(template, serial, code, description) : emptyImage(code, description);
        if (!group.equals("staticDesfireInspection")) {
            image = image.replaceAll("(?s)<desfireMedia>.*?</desfireMedia>\\s*", "");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<cmd:commands xmlns:cmd=\"" + CMD_NS + "\" xmlns:im=\"" + IM_NS + "\">\n"
                + "  <cmd:command cmdID=\"2\" expectedResult=\"false\">\n"
                + "    <im:inspectMedium>\n"
                + "      <im:code>" + code + "</im:code>\n"
                + "      <im:description>" + description + "</im:description>\n"
                + (read ? "      <im:independentContractId>C1</im:independentContractId>\n" : "")
                + "      <im:inspectedImage>" + Base64.getEncoder().encodeToString(image.getBytes(StandardCharsets.UTF_8)) + "</im:inspectedImage>\n"
                + "      <im:properties><im:property><im:key>group</im:key><im:string>" + group + "</im:string></im:property></im:properties>\n"
                + "    </im:inspectMedium>\n"
                + "  </cmd:command>\n"
                + "</cmd:commands>\n";
    }

    /** Replaces {{serial}}, {{code}}, {{description}} and {{t:MINUTES}} (now plus minutes, Oslo time). */
    static String fill(String template, String serial, String code, String description) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Oslo")).withNano(0);
        Matcher t = Pattern.compile("\\{\\{t:(-?\\d+)}}").matcher(template);
        StringBuilder out = new StringBuilder();
        while (t.find()) {
            t.appendReplacement(out, TIME.format(now.plusMinutes(Long.parseLong(t.group(1)))));
        }
        t.appendTail(out);
        return out.toString().replace("{{serial}}", serial).replace("{{code}}", code).replace("{{description}}", description);
    }

    static String emptyImage(String code, String description) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<inspection><inspectionResult><code>" + code
                + "</code><description>" + description + "</description></inspectionResult></inspection>\n";
    }
}
