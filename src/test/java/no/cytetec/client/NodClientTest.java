/*
 * Runs NodClient against an in-process com.sun.net.httpserver server on a free loopback port. The
 * server's single handler records each request as two entries in requests: first the method, path
 * and body, then four headers joined by "|". It answers with the next queued reply, or with an
 * empty command list once the queue is empty. The client gets a context that supplies
 * capabilities, credentials and a device id, a base URL under /nod, and a message store that
 * collects message ids. The tests then check paths, bodies, headers, retry counts, stored messages
 * and NodException text.
 */
package no.cytetec.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import no.calvadex.nfc.NfcMediaHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A NOD session over HTTP (NfcMediaHandler) against a local server: rounds, status codes, retries. */
@RunWith(RobolectricTestRunner.class)
public class NodClientTest {

    /**
     * Namespace declaration of the command documents, shared by the reply bodies and the expected
     * output.
     */
    private static final String CMD = "xmlns:cmd=\"http://ioas.no/nod/client/commands\"";
    /**
     * The default reply; a round answered with it posts nothing further, as the first test shows.
     */
    private static final String NO_COMMANDS = "<cmd:commands " + CMD + "/>";
    /**
     * One expected message command with id M, which runs only because the context grants the
     * message capability.
     */
    private static final String MESSAGE_COMMAND = "<cmd:commands " + CMD
            + " xmlns:msg=\"http://xmlns.example/client/commands/message\">"
            + "<cmd:command cmdID=\"1\" expectedResult=\"true\"><msg:message msgID=\"M\"><msg:line>hi</msg:line></msg:message>"
            + "</cmd:command></cmd:commands>";

    private HttpServer server;
    /** "METHOD path", body, and the headers of interest, one entry per request. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** status, body, Location path (or null), one per request; 200 without commands when empty. */
    private final Deque<Object[]> replies = new ArrayDeque<>();
    private final List<String> messages = new ArrayList<>();
    private NodClient client;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; base() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // Even-numbered entries hold the request line and body.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "\n" + body);
            // Odd-numbered entries hold the headers; String.join writes "null" for any header that
            // is missing.
            requests.add(String.join("|", exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestHeaders().getFirst("X-NODClient-Capabilities"),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("User-Agent")));
            // Replies are used in queue order; when the queue is empty, the answer is 200 with no
            // commands.
            Object[] reply = replies.isEmpty() ? new Object[] {200, NO_COMMANDS, null} : replies.poll();
            if (reply[2] != null) {
                // A Location given as a path is made absolute against this server.
                exchange.getResponseHeaders().add("Location", base() + reply[2]);
            }
            byte[] bytes = ((String) reply[1]).getBytes(UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();

        // Grants C16 and C27, which the capability header encodes as bits 16 and 27.
        NodContext context = new NodContext() {
            @Override public CapabilityMask getCapabilities() {
                return new CapabilityMask(Capability.C16_DESFIRE_APDU, Capability.C27_MESSAGE);
            }
            @Override public String getQrCode() { return "QR-1"; }
            @Override public String getServiceUrl() { return "SERVICE_7"; }
            @Override public String getCompanyKey() { return "Agent/1"; }
        };
        // The only property that appears in the posted context document.
        context.putLong(NodContext.deviceId, 42);
        context.setOption(NodContext.RETRY_COUNT, 3L); // options are not sent
        // The fields below are set after construction and before any call to pickupWithGroupId.
        client = new NodClient(context);
        client.baseUrl = base() + "/nod";
        client.listener = new NfcMediaHandler(RuntimeEnvironment.getApplication());
        // Keeps only the message id and ignores the other arguments.
        client.store = (id, min, max, lines, nodClient) -> messages.add(id);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The port is known only after binding, so the URL is built on each call.
     */
    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void reply(int status, String body, String location) {
        replies.add(new Object[] {status, body, location});
    }

    /** The request lines ("METHOD path") without bodies and headers. */
    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        // Steps by two because each request adds two entries; index i is the entry with the
        // request line.
        for (int i = 0; i < requests.size(); i += 2) {
            // The first line is "METHOD path"; the body follows it.
            paths.add(requests.get(i).split("\n")[0]);
        }
        return paths;
    }

    @Test
    public void sessionPostsTheContextThenEachRoundsResultsToTheNextLocation() throws Exception {
        // The first round answers with a message command and points the session at /nod/session/5.
        reply(200, MESSAGE_COMMAND, "/nod/session/5");
        client.pickupWithGroupId("G1");

        // The session starts with a POST to the group's nodsession path, then posts the round's
        // results to the Location; the default empty reply to that post ends the session.
        assertEquals(List.of("POST /nod/services/client/group/G1/nodsession", "POST /nod/session/5"), paths());
        assertEquals("POST /nod/services/client/group/G1/nodsession\n"
                + "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                + "<ctx:context xmlns:ctx=\"http://transit.example/nod/client/context\">\n"
                + "<property><key>deviceID</key><unsignedInt>42</unsignedInt></property>\n"
                + "</ctx:context>\n", requests.get(0));
        // 27 characters with '1' at positions 16 and 27, counting from 1: fifteen zeros, a one,
        // ten zeros, a one.
        String capabilities = "0".repeat(15) + "1" + "0".repeat(10) + "1"; // bits 16 and 27
        // Authorization is Basic, with the service URL as user and the QR code as password;
        // User-Agent carries the company key.
        assertEquals("application/xml|" + capabilities + "|Basic "
                + Base64.getEncoder().encodeToString("SERVICE_7:QR-1".getBytes(UTF_8)) + "|Agent/1", requests.get(1));
        // The posted results repeat the command id with result 200, and the apdu namespace is
        // declared even though no frame ran.
        assertEquals("POST /nod/session/5\n<cmd:commands " + CMD
                + " xmlns:apdu=\"http://ioas.no/nod/client/commands/desfire/apdu\">\n"
                + "<command cmdID=\"1\">\n<result>200</result>\n</command>\n</cmd:commands>\n", requests.get(2));
        // The message command reached the store once.
        assertEquals(List.of("M"), messages);
    }

    @Test
    public void timeoutsAreRetriedUpToFiveAttempts() throws Exception {
        // Two 408 replies followed by the default 200 make three requests in all.
        reply(408, "slow", null);
        reply(408, "slow", null);
        client.pickupWithGroupId("G2");
        assertEquals(3, paths().size());
        // Entry 4 is the third request's line and body, identical to the first.
        assertEquals(requests.get(0), requests.get(4)); // the same context document each time

        // Cleared so that the count below covers only this session.
        requests.clear();
        // Five queued 408 replies use up every attempt; five requests are made even though
        // RETRY_COUNT was set to 3.
        for (int i = 0; i < 5; i++) {
            reply(408, "slow", null);
        }
        try {
            client.pickupWithGroupId("G2");
            fail();
        } catch (NodException e) {
            assertEquals("System currently unavailable", e.getMessage());
        }
        // No sixth request follows the last timeout.
        assertEquals(5, paths().size());
    }

    @Test
    public void errorStatusesEndTheSession() throws Exception {
        // these statuses still run the body's commands, but never post a further round
        for (int status : new int[] {401, 404, 503}) {
            requests.clear();
            // A Location is given each time, yet the session makes only its first POST.
            reply(status, MESSAGE_COMMAND, "/nod/session/6");
            client.pickupWithGroupId("G3");
            assertEquals(1, paths().size());
        }
        // The body's message command ran once for each of the three statuses.
        assertEquals(List.of("M", "M", "M"), messages);

        // any other status fails with the body in the message
        reply(500, "database down", null);
        try {
            client.pickupWithGroupId("G3");
            fail();
        } catch (NodException e) {
            assertEquals("NOD COMMUNICATION ERROR. NOD Return code 500\nBody: database down", e.getMessage());
        }
    }
}
