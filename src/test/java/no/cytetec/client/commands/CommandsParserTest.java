/*
 * Feeds command documents through NodClientResponseParser the same way a NodClient round does, and
 * checks what it writes back, using a NodClient whose capability mask is chosen per test. Card
 * access, message storage and receipts are plugged in through the client's public fields config,
 * store and receiptHandler, so each handler's effect can be recorded. Results are compared either
 * as the whole output text or as the sequence of result codes pulled out with a regex. For
 * handlers that keep parsed values in fields, at() places a namespace-aware pull parser on one
 * command's element, so the handler can run alone and its fields can be read.
 */
package no.cytetec.client.commands;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import no.a.a.util.BinaryText;
import no.calvadex.nfc.CardTransceiver;
import no.calvadex.nfc.UltralightReader;
import no.cytetec.client.Capability;
import no.cytetec.client.CapabilityMask;
import no.cytetec.client.NodClient;
import no.cytetec.client.NodContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** The NOD response document: commands dispatched by capability and namespace, their handlers, results. */
@RunWith(RobolectricTestRunner.class)
public class CommandsParserTest {

    /**
     * Every namespace the commands use, declared once on the wrapping root so that fragments can
     * use any of these prefixes without declaring them.
     */
    private static final String NS = "xmlns:cmd=\"http://ioas.no/nod/client/commands\""
            + " xmlns:apdu=\"http://ioas.no/nod/client/commands/desfire/apdu\""
            + " xmlns:led=\"http://xmlns.example/client/commands/led\""
            + " xmlns:buz=\"http://ioas.no/nod/client/commands/buzzer\""
            + " xmlns:msg=\"http://xmlns.example/client/commands/message\""
            + " xmlns:prl=\"http://xmlns.example/client/commands/parallel\""
            + " xmlns:qr=\"http://xmlns.example/client/commands/qr\""
            + " xmlns:im=\"http://ioas.no/nod/client/commands/inspectmedium\""
            + " xmlns:dc=\"http://ioas.no/nod/client/commands/desfirecontents\""
            + " xmlns:ic=\"http://ioas.no/nod/client/commands/imagecontents\"";

    /**
     * The credentials are fixed; only the capabilities vary between tests.
     */
    private static NodClient client(Capability... capabilities) {
        return new NodClient(new NodContext() {
            @Override public CapabilityMask getCapabilities() { return new CapabilityMask(capabilities); }
            @Override public String getQrCode() { return "QR"; }
            @Override public String getServiceUrl() { return "SERVICE"; }
            @Override public String getCompanyKey() { return "AGENT"; }
        });
    }

    /** An expected command (its output and result are written back). */
    private static String cmd(String id, String body) {
        // expectedResult="true" makes the command write its output and result; in the first test,
        // command 3 lacks the attribute and gets no entry.
        return "<cmd:command cmdID=\"" + id + "\" expectedResult=\"true\">" + body + "</cmd:command>";
    }

    private static String frame(String hex) {
        // A single frame whose hex text is inserted as given, odd length included.
        return "<apdu:apduFrame><apdu:frame>" + hex + "</apdu:frame></apdu:apduFrame>";
    }

    private static String msg(String id) {
        // The id is also the only line, so stored ids can be matched against what was sent.
        return "<msg:message msgID=\"" + id + "\"><msg:line>" + id + "</msg:line></msg:message>";
    }

    /** Parses a whole response the way NodClient does and returns what would be posted back. */
    private static String run(NodClient client, String commands) throws Exception {
        StringWriter out = new StringWriter();
        // The StringWriter captures the document that would be posted back.
        new NodClientResponseParser().parseResponse(
                new StringReader("<cmd:commands " + NS + ">" + commands + "</cmd:commands>"), out, client);
        return out.toString();
    }

    private static List<String> results(String output) {
        List<String> codes = new ArrayList<>();
        // Collects every code in document order, including codes nested inside a parallel block.
        for (Matcher m = Pattern.compile("<result>(\\d+)</result>").matcher(output); m.find(); ) {
            codes.add(m.group(1));
        }
        return codes;
    }

    /** A parser standing on the start tag of one command element, for handlers that keep what they read. */
    private static XmlPullParser at(String element) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace awareness, handlers match elements by namespace URI instead of by prefix.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader("<cmd:commands " + NS + ">" + element + "</cmd:commands>"));
        // The first nextTag lands on the root commands element, the second on the element under
        // test.
        parser.nextTag();
        parser.nextTag();
        return parser;
    }

    @Test
    public void apduFramesGoToTheCardAndTheResponseIsPostedBack() throws Exception {
        NodClient client = client(Capability.C16_DESFIRE_APDU);
        List<String> sent = new ArrayList<>();
        // Replaces the card with a lambda that records each frame and whether AF handling was
        // requested.
        client.config = (bytes, handleAf, nodClient) -> {
            // BinaryText.format gives uppercase hex bytes separated by spaces, as the expected
            // list shows.
            sent.add(BinaryText.format(bytes) + (handleAf ? " AF" : ""));
            // A fixed two-byte reply, which comes back as the text 00AB.
            return new byte[] {0x00, (byte) 0xAB};
        };
        String out = run(client,
                cmd("1", "<apdu:apduFrame handleAF=\"true\"><apdu:frame>5a0100ef</apdu:frame></apdu:apduFrame>")
                + cmd("2", frame("ABC"))
                + "<cmd:command cmdID=\"3\">" + frame("60") + "</cmd:command>");

        // Command 2's hex of odd length never reaches the card, while command 3's frame is sent
        // even though it expects no result.
        assertEquals(asList("5A 01 00 EF AF", "60"), sent);
        assertEquals("<cmd:commands xmlns:cmd=\"http://ioas.no/nod/client/commands\""
                + " xmlns:apdu=\"http://ioas.no/nod/client/commands/desfire/apdu\">\n"
                + "<command cmdID=\"1\">\n<apdu:apduFrame>\n<response>00AB</response>\n</apdu:apduFrame>\n"
                + "<result>200</result>\n</command>\n"
                // odd hex text: 400 and no partial output; command 3 expects no result
                + "<command cmdID=\"2\">\n<result>400</result>\n</command>\n"
                + "</cmd:commands>\n", out);

        // without the capability the frame is not sent and the command answers 501
        NodClient without = client(Capability.C7_ULTRALIGHT);
        // Throws if it is ever called, which proves the frame is not sent.
        without.config = (bytes, handleAf, nodClient) -> { throw new AssertionError(); };
        // A missing capability gives 501.
        assertEquals(asList("501"), results(run(without, cmd("1", frame("60")))));
    }

    @Test
    public void eachFrameOfACommandIsPostedBackOnce() throws Exception {
        NodClient client = client(Capability.C16_DESFIRE_APDU);
        // Echoes the first byte, so each response shows which frame it answers.
        client.config = (bytes, handleAf, nodClient) -> new byte[] {bytes[0]};
        // Two frames in one command produce two apduFrame elements but only one result.
        String out = run(client, cmd("1", frame("60") + frame("AF")));
        assertEquals("<cmd:commands xmlns:cmd=\"http://ioas.no/nod/client/commands\""
                + " xmlns:apdu=\"http://ioas.no/nod/client/commands/desfire/apdu\">\n"
                + "<command cmdID=\"1\">\n<apdu:apduFrame>\n<response>60</response>\n</apdu:apduFrame>\n"
                + "<apdu:apduFrame>\n<response>AF</response>\n</apdu:apduFrame>\n"
                + "<result>200</result>\n</command>\n</cmd:commands>\n", out);
    }

    @Test
    public void aTagOutsideAnyCommandIsSkipped() throws Exception {
        NodClient client = client(Capability.C27_MESSAGE);
        List<String> got = new ArrayList<>();
        client.store = (id, min, max, lines, nodClient) -> got.add(id);
        // The led element sits directly under the commands root, not inside a command.
        String out = run(client, "<led:led><led:colour>red</led:colour></led:led>" + cmd("1", msg("M")));
        // The stray element is skipped, and the message command after it still runs.
        assertEquals(asList("M"), got);
        assertEquals(asList("200"), results(out));
    }

    @Test
    public void ultralightReaderRefusesFramesAfterAnIoError() throws Exception {
        NodClient client = client(Capability.C16_DESFIRE_APDU);
        int[] calls = {0};
        UltralightReader reader = new UltralightReader();
        // The first call succeeds and the second throws IOException, as a lost tag would.
        reader.setTransceiver((CardTransceiver<Object>) (tag, nodClient, bytes) -> {
            if (calls[0]++ == 1) {
                throw new IOException("tag lost");
            }
            // Echoes the second byte followed by 0x11, so frame 3004 gives the response 0411.
            return new byte[] {bytes[1], 0x11};
        });
        // The reader itself is the card access, wrapping the counting transceiver.
        client.config = reader;
        String out = run(client, cmd("1", frame("3004")) + cmd("2", frame("3005")) + cmd("3", frame("3006")));

        assertTrue(out.contains("<response>0411</response>"));
        // After the I/O error on command 2, command 3 also fails with 500.
        assertEquals(asList("200", "500", "500"), results(out));
        // Command 3 never reached the transceiver, so the reader stops sending after the error.
        assertEquals(2, calls[0]);
    }

    @Test
    public void ledAndBuzzerCommandsCheckTheirValues() throws Exception {
        // Only the red LED and buzzer capabilities are granted.
        NodClient client = client(Capability.C22_LED_RED, Capability.C26_BUZZER);
        String out = run(client,
                cmd("1", "<led:led><led:colour>green</led:colour><led:duration>100</led:duration>"
                        + "<led:pause>50</led:pause><led:repeat>3</led:repeat></led:led>")
                + cmd("2", "<led:led><led:colour>blue</led:colour></led:led>")
                + cmd("3", "<led:led><led:colour>red</led:colour><led:duration>soon</led:duration></led:led>")
                + cmd("4", "<buz:buzz><buz:freq>440</buz:freq><buz:duration>100</buz:duration>"
                        + "<buz:pause>10</buz:pause><buz:repeat>2</buz:repeat></buz:buzz>")
                + cmd("5", "<buz:buzz><buz:freq>440.0</buz:freq></buz:buzz>"));
        // Command by command: green with whole-number values gives 200; blue gives 500; the
        // non-numeric duration gives 500; the valid buzz gives 200; the frequency 440.0 is not an
        // integer and gives 500.
        assertEquals(asList("200", "500", "500", "200", "500"), results(out));
    }

    @Test
    public void messageCommandsReachTheStore() throws Exception {
        NodClient client = client(Capability.C27_MESSAGE);
        List<String> got = new ArrayList<>();
        // Records the id, minimum, maximum and lines of each stored message.
        client.store = (id, min, max, lines, nodClient) -> got.add(id + " " + min + "-" + max + " " + lines);
        String out = run(client,
                cmd("1", "<msg:message msgID=\"M1\"><msg:line>Valid</msg:line><msg:line/>"
                        + "<msg:duration min=\"500\">4000</msg:duration></msg:message>")
                + cmd("2", msg("M2")));
        // M1 takes its minimum from the min attribute and its maximum from the text, and the empty
        // line becomes an empty string; M2 has no duration and falls back to 0-3000.
        assertEquals(asList("M1 500-4000 [Valid, ]", "M2 0-3000 [M2]"), got);
        assertEquals(asList("200", "200"), results(out));
    }

    @Test
    public void aPrettyPrintedDurationIsRead() throws Exception {
        NodClient client = client(Capability.C27_MESSAGE);
        List<String> got = new ArrayList<>();
        client.store = (id, min, max, lines, nodClient) -> got.add(id + " " + max);
        // The duration text is surrounded by newlines and spaces, which are trimmed before the
        // number is read.
        String out = run(client, cmd("1", "<msg:message msgID=\"M1\">\n  <msg:line>Valid</msg:line>\n"
                + "  <msg:duration>\n    4000\n  </msg:duration>\n</msg:message>"));
        assertEquals(asList("M1 4000"), got);
        assertEquals(asList("200"), results(out));
    }

    @Test
    public void parallelBlockRunsUnexpectedCommandsOnThreadsAndReports201() throws Exception {
        // Both the parallel and message capabilities are needed for the nested messages to run.
        NodClient client = client(Capability.C25_PARALLEL_EXECUTION, Capability.C27_MESSAGE);
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        client.store = (id, min, max, lines, nodClient) -> got.add(id);
        // The outer command P expects a result; inside it, a expects one and b does not.
        String out = run(client, cmd("P", "<prl:parallel><cmd:commands>"
                + cmd("a", msg("A")) + "<cmd:command cmdID=\"b\">" + msg("B") + "</cmd:command>"
                + "</cmd:commands></prl:parallel>"));
        // Without this wait, the check on got could run before B is stored.
        client.toXml(); // waits for the thread of command b

        // Compared as sets because the order of the threads is not fixed.
        assertEquals(new HashSet<>(asList("A", "B")), new HashSet<>(got));
        // The output root is declared with CommandsParser.xmlnsDecl.
        assertTrue(out, out.startsWith("<cmd:commands " + CommandsParser.xmlnsDecl));
        assertTrue(out, out.contains("<command cmdID=\"P\">\n<prl:parallel>\n<cmd:commands "));
        // The nested command list and the parallel element close before P's own result.
        assertTrue(out, out.contains("<result>201</result>\n</command>\n</cmd:commands>\n</prl:parallel>\n<result>200</result>"));
        // The nested list carries a single result, 201, and the parallel command P itself reports
        // 200.
        assertEquals(asList("201", "200"), results(out));
    }

    @Test
    public void contentsCommandsReadTheImageDescription() throws Exception {
        NodClient client = client(Capability.C28_DESFIRECONTENTS, Capability.C30_IMAGECONTENTS);
        // The unknown extra element inside desfireContents does not make the command fail.
        String desfire = "<dc:desfireContents><dc:imageDescription>card 1</dc:imageDescription><extra/></dc:desfireContents>";
        String image = "<ic:imageContents><ic:imageDescription>image 2</ic:imageDescription></ic:imageContents>";
        assertEquals(asList("200", "200"), results(run(client, cmd("1", desfire) + cmd("2", image))));

        // Run alone through at(), with null as the second argument, so that only the field the
        // handler keeps is checked.
        DesfireContentsHandler d = new DesfireContentsHandler(at(desfire), null, client);
        d.parse();
        assertEquals("card 1", d.description);
        ImageContentsHandler i = new ImageContentsHandler(at(image), null, client);
        i.parse();
        assertEquals("image 2", i.description);
    }

    @Test
    public void inspectMediumReportsTheResultAndKeepsTypedProperties() throws Exception {
        NodClient client = client(Capability.C31_INSPECTMEDIUM);
        List<Object> reported = new ArrayList<>();
        // Records the four receipt arguments in the order they arrive.
        client.receiptHandler = (code, description, contract, image) -> reported.addAll(asList(code, description, contract, image));
        String medium = "<im:inspectMedium><im:code>200</im:code><im:description>OK</im:description>"
                + "<im:independentContractId>K1</im:independentContractId><im:inspectedImage>PGEvPg==</im:inspectedImage>"
                + "<im:properties>"
                + "<im:property><im:key>zone</im:key><im:unsignedInt>4294967295</im:unsignedInt></im:property>"
                + "<im:property><im:key>card</im:key><im:byteArray>0aFF</im:byteArray></im:property>"
                + "<im:property><im:key>at</im:key><im:dateTime>2024-03-01T10:00:00+01:00</im:dateTime></im:property>"
                + "<im:property><im:key>utc</im:key><im:dateTime>2024-03-01T09:00:00.250Z</im:dateTime></im:property>"
                + "<im:property><im:key>ok</im:key><im:boolean>TRUE</im:boolean></im:property>"
                + "<im:property><im:key>name</im:key><im:string>x</im:string></im:property>"
                + "</im:properties></im:inspectMedium>";
        assertEquals(asList("200"), results(run(client, cmd("1", medium))));
        // The code arrives as a Long, and the image string is passed on unchanged.
        assertEquals(asList(200L, "OK", "K1", "PGEvPg=="), reported);

        InspectMediumHandler handler = new InspectMediumHandler(at(medium), null, client);
        handler.parse();
        Map<String, Object> p = handler.properties;
        // 4294967295 is the largest unsigned 32-bit value; it does not fit in an int, so it is
        // kept as a long.
        assertEquals(4294967295L, p.get("zone"));
        // The byteArray hex is read in either case: 0a gives 10 and FF gives -1 as a signed byte.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, (byte[]) p.get("card"));
        // The +01:00 offset is applied, so the value is the same instant as 09:00 UTC.
        assertEquals(Date.from(Instant.parse("2024-03-01T09:00:00Z")), p.get("at"));
        // The milliseconds after the decimal point are kept.
        assertEquals(Date.from(Instant.parse("2024-03-01T09:00:00.250Z")), p.get("utc"));
        // "TRUE" in capitals still parses as true.
        assertEquals(true, p.get("ok"));
        assertEquals("x", p.get("name"));
    }

    @Test
    public void qrCommandReadsCodeAnimationAndProperties() throws Exception {
        NodClient client = client(Capability.C9_MOBILE_BARCODE);
        String qr = "<qr:qrTicketCommand><qr:qrCode>ABC123</qr:qrCode><qr:animation>wave</qr:animation>"
                + "<qr:properties><qr:property><qr:key>n</qr:key><qr:unsignedInt>7</qr:unsignedInt></qr:property>"
                + "<qr:property><qr:key>valid</qr:key><qr:boolean>yes</qr:boolean></qr:property>"
                + "<qr:property><qr:key>raw</qr:key><qr:byteArray>0102</qr:byteArray></qr:property></qr:properties>"
                + "</qr:qrTicketCommand>";
        // The barcode capability lets the QR command answer 200.
        assertEquals(asList("200"), results(run(client, cmd("1", qr))));

        QrCommandParser parser = new QrCommandParser(at(qr), null, client);
        parser.parse();
        assertEquals("ABC123", parser.qrCode);
        assertEquals("wave", parser.animation);
        // unsignedInt values become Long here too.
        assertEquals(7L, parser.properties.get("n"));
        // "yes" is not read as true.
        assertFalse((Boolean) parser.properties.get("valid"));
        // The hex 0102 becomes the bytes 1 and 2.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) parser.properties.get("raw"));
    }
}
