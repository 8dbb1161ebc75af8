/*
 * Parses a desfireContents command, keeping the text of its imageDescription child in description,
 * and on execution only sets the entry's result to 200. The loop starts on the start tag where the
 * dispatcher stopped and ends on the desfireContents end tag in the full namespace, leaving the
 * parser there. elementName and elementNs are fields rather than locals, so after parsing they
 * hold the names of the last event seen. XML and I/O errors surface as ServerFailureException.
 */
package no.cytetec.client.commands;

import java.io.IOException;

import org.slf4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import no.cytetec.client.NodClient;
import no.cytetec.client.commands.CommandsParser.CommandEntry;
import no.a.a.service.ServerFailureException;

/**
 * Handles the DESFire contents command.
 *
 */
final public class DesfireContentsHandler extends CommandHandler {

    private static final Logger log = NodClient.LOG;

    /**
     * Children are accepted unqualified or in this namespace; the prefix and xmlnsDecl are not
     * used when parsing.
     */
    public static String namespace = "http://ioas.no/nod/client/commands/desfirecontents";
    public static String prefix = "dcnts";
    public static String xmlnsDecl = "xmlns:"+DesfireContentsHandler.prefix+"=\""+DesfireContentsHandler.namespace+"\"";

    // Constants for parsing the XML stream.
    public static String
            desfireContentsTag = "desfireContents";
    /**
     * The only child element read; its text becomes description.
     */
    private static String
            imageDescriptionTag = "imageDescription";

    // The only real content...
    String description;
    String elementName;
    String elementNs;

    public DesfireContentsHandler(XmlPullParser parser, CommandEntry entry, NodClient context) {
        super(parser, entry, context);
    }

    /**
     * Walks pull events from the current position up to the closing desfireContents tag.
     */
    @Override
    public final void parse() {
        try {
            // Starts from the event already current, so the desfireContents start tag is matched
            // in the first pass.
            int eventType = parser.getEventType();
            boolean endEntity = false;

            while (!endEntity) {
                elementName = parser.getName();
                elementNs = parser.getNamespace();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (desfireContentsTag.equals(elementName)
                                && ("".equals(elementNs) || namespace.equals(elementNs))) {
                            // the exptected entry point
                            if (log.isDebugEnabled())
                                log.debug("TAG "+elementName+" FOUND");
                        } else if (imageDescriptionTag.equals(elementName)
                                && ("".equals(elementNs) || namespace.equals(elementNs))) {
                            if (log.isDebugEnabled())
                                log.debug("TAG "+elementName+" FOUND");
                            // nextText leaves the parser on the imageDescription end tag, and the
                            // loop's next() steps past it; a repeated element replaces the earlier
                            // text.
                            description = parser.nextText();
                        } else {
                            // Unknown start tags are only logged, and their contents are still
                            // walked.
                            log.warn("TAG "+elementName+" IGNORING UNSUPPORTED START TAG FROM NAMESPACE '"+elementNs+"'");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (log.isDebugEnabled())
                            log.debug("TAG "+elementName+" END TAG FROM NAMESPACE '"+elementNs+"'");
                        // Only the full namespace ends the loop here, although the start tag is
                        // also accepted unqualified.
                        if (desfireContentsTag.equals(elementName)
                                && namespace.equals(elementNs)) {
                            // read until next expected tags.
                            endEntity = true;
                        } else if (imageDescriptionTag.equals(elementName)
                                && ("".equals(elementNs) || namespace.equals(elementNs))) {
                        } else {
                            // Reached by end tags of ignored children, which are logged but do not
                            // affect parsing.
                            log.warn("TAG "+elementName+" UNSUPPORTED BODY TAG FROM NAMESPACE '"+elementNs+"'");
                        }
                        break;
                }
                // Read to the next append here
                if (!endEntity)
                    eventType = parser.next();
            }
        } catch (XmlPullParserException xmlex) {
            throw new ServerFailureException("Unable to parse XML", xmlex);
        } catch (IOException ioex) {
            throw new ServerFailureException("Unable to parse XML", ioex);
        }
    }

    /**
     * Sets result 200 whether or not a description was parsed; description is not read here.
     */
    @Override
    public final void execute() {
        entry.resultCode = 200;
    }
}
