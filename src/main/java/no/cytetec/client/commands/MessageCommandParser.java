package no.cytetec.client.commands;

import java.io.IOException;
import java.util.ArrayList;

import no.cytetec.client.NodClient;
import no.a.a.service.WrappedException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for Message commands, which consist of a message ID, lines and
 * durations.
 *
 */
public final class MessageCommandParser extends CommandHandler {
    private static final org.slf4j.Logger log = NodClient.LOG;
    /**
     * Namespace for the Message commands
     */
    public static String messageNamespace =
    "http://xmlns.example/client/commands/message";
    /**
     * Prefix for the Message namespace
     */
    public static String messagePrefix = "msg";
    /**
     * The namespace declaration tag
     */
    public static String namespaceDeclaration =
            "xmlns:" + messagePrefix
            + "=\""
            + messageNamespace
            + "\"";
    /**
     * The tag which introduces a Message response
     */
    public static String messageTag = "message";
    /**
     * The tag which introduces one line in the Message response
     */
    private static String lineTag = "line";
    /**
     * The tag which declares the duration the lines in the Message response
     */
    private static String durationTag = "duration";
    /**
     * The message ID, read from the msgID attribute
     */
    String msgId = null;
    /**
     * A list of lines in the response
     */
    ArrayList<String> lines = new ArrayList<String>();
    /**
     * The minimum duration, read from the min attribute of the duration tag
     */
    long minDuration = 0;
    /**
     * The duration, read from the text of the duration tag
     */
    long duration = 3000;
    /**
     * Name of the current tag
     */
    String tagName;
    /**
     * Namespace URI of the current tag
     */
    String namespaceUri;

    /**
     * Creates the parser for a Message command.
     *
     * @param parser
     *            Parser to reuse while parsing the Messages
     */
    public MessageCommandParser(final XmlPullParser parser,
            final CommandsParser.CommandEntry entry,
            final NodClient context) {
        super(parser, entry, context);
    }

    /**
     * Reads one message element: msgID from its attribute, each line element in order, and the
     * duration with its optional min attribute. Stops on the message end tag in the message
     * namespace.
     */
    @Override
    /**
     * Parses a Message command
     */
    public final void parse() {
        try {
            // Parsing the document
            int eventType = parser.getEventType();
            boolean done = false;
            while (!done) {
                // These are fields overwritten on every event; after parse() returns they hold the
                // message end tag.
                tagName = parser.getName();
                namespaceUri = parser.getNamespace();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Starting a tag
                    if (messageTag.equals(tagName)
                            && (("".equals(namespaceUri)) || messageNamespace
                                    .equals(namespaceUri))) {
                        if (log.isDebugEnabled()) {
                            log.debug("TAG " + tagName + " FOUND MESSAGE ");
                        }
                        // Getting the ID of the message
                        msgId = parser.getAttributeValue(null,
                                "msgID");
                    } else if (lineTag.equals(tagName)
                            && (("".equals(namespaceUri)) || messageNamespace
                                    .equals(namespaceUri))) {
                        if (log.isDebugEnabled()) {
                            log.debug("TAG " + tagName + " FOUND LINE ");
                        }
                        // Lines keep document order; an empty line element adds an empty string.
                        lines.add(parser.nextText());
                    } else if (durationTag.equals(tagName)
                            && (("".equals(namespaceUri)) || messageNamespace
                                    .equals(namespaceUri))) {
                        if (log.isDebugEnabled()) {
                            log.debug("TAG " + tagName + " FOUND DURATION ");
                        }
                        // Getting the minimum duration of the message
                        String minDurStr = parser
                                .getAttributeValue(
                                        null,
                                        "min");
                        if (minDurStr != null) {
                            // Without a min attribute the minimum stays 0; a non-numeric value
                            // throws NumberFormatException, which the catches below do not handle.
                            minDuration =
                                    Long.parseLong(minDurStr);
                        }
                        // Getting the maximum duration of the message
                        String maxDurStr = parser.nextText();
                        if (maxDurStr != null) {
                            duration = Long.parseLong(maxDurStr.trim());
                        }
                    } else {
                        // Unsupported tag
                        log.warn("TAG " + tagName
                                + " UNSUPPORTED START TAG FROM NAMESPACE '"
                                + namespaceUri +
                                "'");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (log.isDebugEnabled()) {
                        log.debug("TAG " + tagName
                                + " END TAG FROM NAMESPACE '" + namespaceUri
                                + "'");
                    }
                    if (messageTag.equals(tagName)
                            && ((messageNamespace.equals(namespaceUri)))) {
                        done = true;
                    }
                    break;
                default:
                    // Do nothing
                    break;
                }
                if (!done) {
                    eventType = parser.next();
                }
            }
        } catch (XmlPullParserException e) {
            throw new WrappedException("Unable to parse XML", e);
        } catch (IOException e) {
            throw new WrappedException("Unable to parse XML", e);
        }
    }

    @Override
    public final void execute() {
        // The values go on as collected: msgId may be null and lines may be empty.
        context.store.message(msgId, minDuration, duration, lines, context);

        // Always return 200 on success (NOT 204)
        entry.resultCode = 200;
    }

}
