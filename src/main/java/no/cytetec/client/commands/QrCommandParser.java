/*
 * Reads a QR ticket command from the shared parser: the qrCode and animation text, plus a
 * properties map of typed values. Each value element is stored under the most recently read key.
 * Parsing ends on the closing qrTicketCommand tag in the qr namespace. execute() only sets result
 * code 200, and the parsed values stay in the fields. XML and I/O failures become
 * ServerFailureException.
 */
package no.cytetec.client.commands;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import no.cytetec.client.NodClient;
import no.a.a.service.ServerFailureException;
import no.a.a.util.BinaryText;
import no.a.a.util.IsoDateParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for QR commands
 *
 */
public final class QrCommandParser extends CommandHandler {
    private static final org.slf4j.Logger log = NodClient.LOG;

    // Constants. See javadoc in MessageCommandParser which mirrors these
    public static String qrNamespace =
            "http://xmlns.example/client/commands/qr";
    public static String qrPrefix = "qr";
    public static String namespaceDeclaration =
            "xmlns:" + qrPrefix
            + "=\"" + qrNamespace
            + "\"";
    public static String qrTicketTag = "qrTicketCommand";
    private static String qrCodeTag = "qrCode";

    private static String animationTag = "animation";

    private static String propertiesTag = "properties";
    private static String propertyTag = "property";
    private static String keyTag = "key";
    private static String stringTag = "string";
    private static String unsignedIntTag = "unsignedInt";
    private static String dateTimeTag = "dateTime";
    private static String byteArrayTag = "byteArray";
    private static String booleanTag = "boolean";
    /**
     * Helpers used in the parse() method
     */
    String tagName;
    /**
     * Kept as fields so the END_TAG branch can compare against the name and namespace read at the
     * top of the same pass.
     */
    String namespaceUri;
    /**
     * Values read during parsing
     */
    String qrCode;
    String animation;
    /**
     * Stays null until a properties tag is met, and a later properties tag replaces the map with
     * an empty one.
     */
    Map<String, Object> properties;

    /**
     * Creates the parser for a QR command.
     *
     * @param parser
     *            Parser to reuse between commands
     */
    public QrCommandParser(final XmlPullParser parser,
            final CommandsParser.CommandEntry entry,
            final NodClient context) {
        super(parser, entry, context);
    }

    @Override
    public final void parse() {
        try {
            // Parsing the document
            int eventType = parser.getEventType();
            boolean done = false;
            // Local to one parse() call. It carries a key to the typed value that follows it, and
            // a second value without a new key overwrites the first under the same key.
            String propertyKey = null;
            while (!done) {
                tagName = parser.getName();
                namespaceUri = parser.getNamespace();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Starting a tag
                    if (log.isDebugEnabled()) {
                        log.debug("TAG " + tagName + " FOUND");
                    }
                    // Start tags from any other namespace are skipped without a warning, unlike
                    // unknown tags inside the qr namespace.
                    if ("".equals(namespaceUri)
                            || qrNamespace.equals(namespaceUri)) {
                        if (!qrTicketTag.equals(tagName)) {
                            if (qrCodeTag.equals(tagName)) {
                                qrCode = parser.nextText();
                            } else if (animationTag.equals(tagName)) {
                                animation = parser.nextText();
                            } else if (propertiesTag.equals(tagName)) {
                                // A fresh HashMap for each properties element, so only the last
                                // properties block survives.
                                properties = new HashMap<String, Object>();
                            } else if (propertyTag.equals(tagName)) {
                                // Nothing to do
                            } else if (keyTag.equals(tagName)) {
                                // Only the key is captured here. The key is not added to the map
                                // until a typed value element follows.
                                propertyKey = parser.nextText();
                            } else if (booleanTag.equals(tagName)) {
                                // Boolean.valueOf is true only for "true" in any letter case. For
                                // example, "yes" or "1" is stored as false.
                                properties.put(propertyKey, Boolean.valueOf(
                                        parser.nextText()));
                            } else if (byteArrayTag.equals(tagName)) {
                                properties.put(propertyKey,
                                        BinaryText.decode(parser.nextText()));
                            } else if (dateTimeTag.equals(tagName)) {
                                properties.put(propertyKey, IsoDateParser.parseDate(parser.nextText()));
                            } else if (stringTag.equals(tagName)) {
                                properties.put(propertyKey,
                                        parser.nextText());
                            } else if (unsignedIntTag.equals(tagName)) {
                                // Stored as a Long. Non-numeric text throws NumberFormatException,
                                // which these catch blocks do not handle, so it leaves parse() as
                                // it is.
                                properties.put(propertyKey, Long.parseLong(parser.nextText()));
                            } else {
                                // Unsupported tag
                                log.warn("TAG " + tagName
                                        + " IGNORING "
                                        + "UNSUPPORTED TAG FROM NAMESPACE '"
                                        + namespaceUri + "'");
                            }
                        } else {
                            // The QrTicket open tag itself, nothing to do
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Ending a tag
                    if (log.isDebugEnabled()) {
                        log.debug("TAG " + tagName
                                + " END TAG FROM NAMESPACE '" + namespaceUri
                                + "'");
                    }
                    // Requires the qr namespace, so an unqualified closing tag does not end the
                    // loop, even though unqualified start tags are accepted.
                    if (qrTicketTag.equals(tagName)
                            && qrNamespace.equals(namespaceUri)) {
                        // Found the end of the QrTicket XML command
                        done = true;
                    }
                    break;
                default:
                    break;
                }
                if (!done) {
                    eventType = parser.next();
                }
            }
        } catch (XmlPullParserException e) {
            // Both checked parser failures are wrapped with the same message.
            throw new ServerFailureException("Unable to parse XML", e);
        } catch (IOException e) {
            throw new ServerFailureException("Unable to parse XML", e);
        }
    }

    /**
     * Does not read qrCode, animation or properties, so it reports 200 whatever was parsed.
     */
    @Override
    public final void execute() {
        // Always return 200 on success (NOT 204)
        entry.resultCode = 200;
    }

}
