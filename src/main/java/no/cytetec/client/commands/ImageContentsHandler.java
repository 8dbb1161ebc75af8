/*
 * Parses an imageContents command, keeping the text of its imageDescription child in description,
 * and on execution only sets the entry's result to 200. Parsing begins on the start tag where the
 * dispatcher stopped and ends on the imageContents end tag in the full namespace, leaving the
 * parser on that tag. elementName and elementNs are fields, so after parsing they keep the names
 * of the last event. XML and I/O errors are rethrown as ServerFailureException.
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
 * Handles the image contents command.
 *
 */
final public class ImageContentsHandler extends CommandHandler {

    private static final Logger log = NodClient.LOG;

    /**
     * The namespace that dispatch and the end tag require; child tags may also be unqualified.
     */
    public static String namespace = "http://ioas.no/nod/client/commands/imagecontents";
    public static String prefix = "icnts";
    public static String xmlnsDecl = "xmlns:"+ImageContentsHandler.prefix+"=\""+ImageContentsHandler.namespace+"\"";

    // Constants for parsing the XML stream.
    public static String
            imageContentsTag = "imageContents";
    /**
     * The child whose text is stored in description.
     */
    private static String
            descriptionTag = "imageDescription";

    // The only real content...
    String description;
    String elementName;
    String elementNs;

    public ImageContentsHandler(XmlPullParser parser, CommandEntry entry, NodClient context) {
        super(parser, entry, context);
    }

    /**
     * Consumes pull events until the imageContents end tag, reading only the description text.
     */
    @Override
    public final void parse() {
        try {
            // Begins with the current event, so the imageContents start tag that triggered
            // dispatch is seen first.
            int eventType = this.parser.getEventType();
            boolean endEntity = false;

            while (!endEntity) {
                elementName = this.parser.getName();
                elementNs = this.parser.getNamespace();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (imageContentsTag.equals(elementName)
                                && ("".equals(elementNs) || namespace.equals(elementNs))) {
                            // the exptected entry point
                            if (ImageContentsHandler.log.isDebugEnabled())
                                ImageContentsHandler.log.debug("TAG "+elementName+" FOUND");
                        } else if (descriptionTag.equals(elementName)
                                && ("".equals(elementNs) || namespace.equals(elementNs))) {
                            if (ImageContentsHandler.log.isDebugEnabled())
                                ImageContentsHandler.log.debug("TAG "+elementName+" FOUND");
                            // nextText returns the element text and leaves the parser on its end
                            // tag, which the loop's next() then skips; a later imageDescription
                            // overwrites this value.
                            description = this.parser.nextText();
                        } else {
                            // Other start tags are logged and their contents are still walked as
                            // ordinary events.
                            ImageContentsHandler.log.warn("TAG "+elementName+" IGNORING UNSUPPORTED START TAG FROM NAMESPACE '"+elementNs+"'");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (ImageContentsHandler.log.isDebugEnabled())
                            ImageContentsHandler.log.debug("TAG "+elementName+" END TAG FROM NAMESPACE '"+elementNs+"'");
                        // End tags other than imageContents in the full namespace fall through
                        // silently.
                        if (imageContentsTag.equals(elementName)
                                && namespace.equals(elementNs)) {
                            // read until next expected tags.
                            endEntity = true;
                        }
                        break;
                }
                // Read to the next append here
                if (!endEntity)
                    eventType = this.parser.next();
            }
        } catch (XmlPullParserException xmlex) {
            throw new ServerFailureException("Unable to parse XML", xmlex);
        } catch (IOException ioex) {
            throw new ServerFailureException("Unable to parse XML", ioex);
        }
    }

    /**
     * Sets result 200 without using description.
     */
    @Override
    public final void execute() {
        entry.resultCode = 200;
    }
}
