/*
 * Parses one apduFrame command element from the shared pull parser, sends its frame bytes through
 * the client's configured transceiver, and writes an apduFrame element holding the response into
 * the command entry's writer. parse must run before execute, because parse stores the writer in
 * out, reads the handleAF attribute and the frame text, and writes the opening tag, while execute
 * writes the response and the closing tag. The parser is expected to sit on the apduFrame start
 * tag when parse begins, and it is left on the matching end tag.
 */
package no.cytetec.client.commands;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import no.cytetec.client.NodClient;
import no.cytetec.client.commands.CommandsParser.CommandEntry;
import no.a.a.service.ConnectorException;
import no.a.a.util.BinaryText;

/**
 * Delegated parser for an APDU frame.
 * 
 * The frame is sent when the handler is executed, and the response bytes
 * are written to the command output.
 * 
 */
final public class ApduFrameHandler extends CommandHandler {

    private static final Logger log = NodClient.LOG;
    
    /**
     * The namespace and prefix are joined into xmlnsDecl, which CommandsParser writes onto its
     * commands root element so that the apdu prefix used in this output resolves.
     */
    public static String namespace = "http://ioas.no/nod/client/commands/desfire/apdu";
    public static String prefix = "apdu";
    public static String xmlnsDecl = "xmlns:"+ApduFrameHandler.prefix+"=\""+ApduFrameHandler.namespace+"\"";

    // Constants for parsing the XML stream.
    public static String
            apduFrameTag = "apduFrame";
    /**
     * Child element and attribute names, matched by local name with either no namespace or the
     * apdu namespace.
     */
    private static String
            frameTag = "frame",
            responseTag = "response",
            handleAfAttribute = "handleAF";

    // the output
    private Writer out;
    // the result
    private int httpStatus = 500;
    // the APDU frame payload to send
    private byte[] frameBytes = null;
    // the response bytes when finished executing
    private byte[] responseBytes = null;
    // should af's be handled by the service.
    private boolean handleAf = false;

    public ApduFrameHandler(XmlPullParser parser, CommandEntry entry, NodClient context) {
        super(parser, entry, context);
    }

    /**
     * Walks events from the current position up to the apduFrame end tag; XML or I/O errors escape
     * as ConnectorException before resultCode is set.
     */
    @Override
    public final void parse() {
        try {
            // Save the output parameter
            out = entry.writer;
            // The current event is read first, because the dispatcher has already stopped on the
            // apduFrame start tag, so that tag is handled in the first pass.
            int eventType = parser.getEventType();
            boolean endEntity = false;

            // Everything is ok
            httpStatus = 200;

            while (!endEntity) {
                String elementName = parser.getName();
                String elementNs = parser.getNamespace();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (apduFrameTag.equals(elementName)
                                && ("".equals(elementNs) || namespace.equals(elementNs))) {
                            // the exptected entry point
                            if (log.isDebugEnabled())
                                log.debug("TAG "+elementName+" FOUND APDUFRAME ");

                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // an absent attribute keeps the default false, and any other text sets
                            // false.
                            String handleAfString = parser.getAttributeValue("", handleAfAttribute);
                            if (handleAfString != null) {
                                handleAf = Boolean.parseBoolean(handleAfString);
                            }

                            // The opening tag is written during parse, so the writer holds an
                            // unclosed element until execute appends the closing tag.
                            out.write("<");
                            out.write(prefix);
                            out.write(":apduFrame>\n");
                        } else if (frameTag.equals(elementName)
                                && ("".equals(elementNs) || namespace.equals(elementNs))) {
                            if (log.isDebugEnabled())
                                log.debug("TAG "+elementName+" FOUND FRAME ");
                            // nextText leaves the parser on the frame end tag, and the next() at
                            // the bottom of the loop steps past it, so the END_TAG case never sees
                            // it; a second frame element replaces the first.
                            frameBytes = BinaryText.convert(parser.nextText());
                        } else {
                            // Unknown start tags are only logged, and their children are still
                            // walked as ordinary events.
                            log.warn("TAG "+elementName+" IGNORING UNSUPPORTED START TAG FROM NAMESPACE '"+elementNs+"'");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (log.isDebugEnabled())
                            log.debug(elementName+" END TAG FROM NAMESPACE '"+elementNs+"'");
                        // Unlike the start tag, the end tag must carry the full apdu namespace to
                        // stop the loop.
                        if (apduFrameTag.equals(elementName)
                                && namespace.equals(elementNs)) {
                            // read until next expected tags.
                            endEntity = true;
                        }
                        break;
                }
                // Read to the next append here
                if (!endEntity)
                    eventType = parser.next();
            }
            entry.resultCode = httpStatus;
        } catch (XmlPullParserException xmlex) {
            throw new ConnectorException("Unable to parse XML", xmlex);
        } catch (IOException ioex) {
            throw new ConnectorException("Unable to parse XML", ioex);
        }
    }

    @Override
    final void execute() {
        try {
            // Sends the parsed frame with the handleAF flag; frameBytes is still null if no frame
            // element appeared.
            responseBytes = context.config.transceive(frameBytes, handleAf, context);
            httpStatus = 200;
            if (httpStatus == 200) {
                // The response element is written without a prefix, as a child of the
                // apdu:apduFrame element opened in parse.
                out.write("<response>");
                out.write(BinaryText.convert(responseBytes));
                out.write("</response>\n");
            }
            out.write("</");
            out.write(prefix);
            out.write(":apduFrame>\n");
            // Reached only after every write succeeded, so the entry reports 200; a writer
            // IOException is wrapped in ConnectorException instead.
            entry.resultCode = httpStatus;
        } catch (IOException ioex) {
            throw new ConnectorException("Unable to parse XML", ioex);
        }
    }
}
