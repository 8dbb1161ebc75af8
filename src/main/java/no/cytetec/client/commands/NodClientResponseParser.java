package no.cytetec.client.commands;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import no.cytetec.client.NodClient;
import no.cytetec.client.NodException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for a response from the NOD server
 *
 *
 */
public final class NodClientResponseParser {
    private static final org.slf4j.Logger log = NodClient.LOG;
    /**
     * Factory for creating XML parsers
     */
    private XmlPullParserFactory factory;
    /**
     * Parser reused while parsing of the XML documents is in progress
     */
    private XmlPullParser xpp;

    /**
     * Basic constructor
     *
     * @throws XmlPullParserException
     *             If unable to create the Factory or the parser
     */
    public NodClientResponseParser() throws XmlPullParserException {
        factory = XmlPullParserFactory.newInstance();
        // Commands are matched by both name and namespace URI; without namespace awareness
        // getNamespace() returns an empty string and no commands element would match.
        factory.setNamespaceAware(true);
        // One parser serves every call, so two concurrent calls on the same instance would share
        // its input and position.
        xpp = factory.newPullParser();
    }

    /**
     * Parses a response from the NOD server
     *
     * @param response
     *            Input from the NOD server
     * @param writer
     *            Writer to receive responses from the commands executed
     * @param context
     *            The context wrapping the response handlers
     * @return True
     *         if expected responses were found, false otherwise
     * @throws NodException
     *             If the response can not be parsed
     */
    public final boolean parseResponse(final Reader response,
            final Writer writer, final NodClient context)
            throws NodException {
        boolean expectedFound = false;
        try {
            context.monitor.start("PARSE XML");
            // setInput resets the parser, so each call starts again at START_DOCUMENT.
            xpp.setInput(response);
            int eventType = xpp.getEventType();
            if (log.isDebugEnabled()) {
                log.debug("NodClientResponseParser: {}", "EventType " + String.valueOf(
                        eventType));
            }
            boolean finished = false;
            while ((eventType != XmlPullParser.END_DOCUMENT) && !finished) {
                String name = xpp.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    log.debug("NodClientResponseParser START DOCUMENT");
                    break;
                case XmlPullParser.END_DOCUMENT:
                    log.debug("NodClientResponseParser END DOCUMENT");
                    finished = true;
                    break;
                case XmlPullParser.START_TAG:
                    String namespace = xpp.getNamespace();
                    if (CommandsParser.commandsTag.equals(name)
                            && CommandsParser.namespace.equals(namespace)) {
                        CommandsParser cp = new CommandsParser();
                        // CommandsParser reads from this same parser and leaves it on its last
                        // event; the loop then continues from there with next().
                        cp.processResponse(xpp, writer, context, false);
                        // The result becomes true if any commands block reported an expected
                        // entry.
                        expectedFound |= cp.anyExpected;
                    } else {
                        log.warn("Commands: {}", "TAG " + name
                                + " UNSUPPORTED START TAG FROM NAMESPACE '"
                                + namespace + "'");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Ending a tag
                    namespace = xpp.getNamespace();
                    if (log.isDebugEnabled()) {
                        log.debug("NodClientResponseParser: {}", "TAG " + name
                                + " END TAG FROM NAMESPACE '" + namespace + "'");
                    }
                    break;
                default:
                }
                if (!finished) {
                    eventType = xpp.next();
                }
            }
        } catch (XmlPullParserException e) {
            // Unable to parse response
            throw new NodException("Unable to parse response", e);
        } catch (IOException e) {
            // Unable to parse response
            throw new NodException("Unable to parse response", e);
        } finally {
            // Always end the timer
            context.monitor.stop("PARSE XML");
        }
        // False when the document holds no commands element or none had expected entries.
        return expectedFound;
    }
}
