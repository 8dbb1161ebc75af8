/*
 * Parses an inspectMedium command into inspection fields, namely image text, contract id, a
 * numeric code, a description and a map of typed properties. On execution it passes code,
 * description, contractId and imageValue to the client's receipt handler and sets result 200.
 * Properties arrive as a key element followed by a typed value element; parse keeps the latest key
 * in a local and stores each value under it, so properties must open the map and a key must come
 * before its value. The loop ends on the inspectMedium end tag in the full namespace, leaving the
 * parser there.
 */
package no.cytetec.client.commands;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import no.cytetec.client.NodClient;
import no.cytetec.client.commands.CommandsParser.CommandEntry;
import no.a.a.service.ServerFailureException;
import no.a.a.util.BinaryText;
import no.a.a.util.IsoDateParser;

/**
 * Handles the inspect medium command.
 * 
 *
 */
final public class InspectMediumHandler extends CommandHandler {
    
    private static final Logger log = NodClient.LOG;

    /**
     * Children are matched only when unqualified or in this namespace; others are skipped.
     */
    public static String namespace = "http://ioas.no/nod/client/commands/inspectmedium";
    public static String prefix = "im";
    public static String xmlnsDecl = "xmlns:"+InspectMediumHandler.prefix+"=\""+InspectMediumHandler.namespace+"\"";

    // Constants for parsing the XML stream.
    public static String
            inspectMediumTag = "inspectMedium";
    /**
     * Local names of the result elements and of the typed property value elements.
     */
    private static String
            inspectedImageTag = "inspectedImage",
            contractIdTag = "independentContractId",
            codeTag = "code",
            descriptionTag = "description",
            propertiesTag = "properties",
            propertyTag = "property",
            keyTag = "key",
            stringTag = "string",
            unsignedIntTag = "unsignedInt",
            dateTimeTag = "dateTime",
            byteArrayTag = "byteArray",
            booleanTag = "boolean";

    String elementName;
    String elementNs;

    // Inspection result
    String imageValue;
    /**
     * Each stays null until its element is parsed.
     */
    String contractId;
    /**
     * Parsed with Long.parseLong; non-numeric text throws NumberFormatException, which the catch
     * blocks below do not wrap.
     */
    Long code;
    String description;
    /**
     * Created by the properties element and filled by the typed value elements; execute does not
     * pass it to the receipt handler.
     */
    Map<String, Object> properties;

    public InspectMediumHandler(XmlPullParser parser, CommandEntry entry, NodClient context) {
        super(parser, entry, context);
    }

    /**
     * Reads result elements into fields until the inspectMedium end tag, using propertyName to
     * pair each key with the value element that follows it.
     */
    @Override
    public final void parse() {
        try {
            int eventType = parser.getEventType();
            boolean endEntity = false;
            // Holds the text of the latest key element for the value element that comes after it.
            String propertyName = null;
            
            while (!endEntity) {
                elementName = parser.getName();
                elementNs = parser.getNamespace();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Every start tag is debug-logged, including tags that are ignored later.
                        if (log.isDebugEnabled())
                            log.debug("TAG "+elementName+" FOUND");
                        // Tags in other namespaces are skipped without logging, and the
                        // inspectMedium tag itself is excluded, so the first pass stores nothing.
                        if ((("".equals(elementNs) || namespace.equals(elementNs)))
                                && !inspectMediumTag.equals(elementName)) {
                            // Example: properties, property, key "k", unsignedInt "7" yields
                            // {k=7L}, since properties creates the map, property does nothing, key
                            // sets propertyName and unsignedInt stores a Long. A value element
                            // before properties hits a null map and throws NullPointerException, a
                            // value before any key is stored under the null key, and a repeated
                            // key replaces its value; nextText leaves each end tag to the loop's
                            // next().
                            if (inspectedImageTag.equals(elementName))
                                imageValue = parser.nextText();
                            else if (contractIdTag.equals(elementName)) 
                                contractId = parser.nextText();
                            else if (descriptionTag.equals(elementName))
                                description = parser.nextText();
                            else if (codeTag.equals(elementName))
                                code = Long.parseLong(parser.nextText());
                            else if (propertiesTag.equals(elementName))
                                properties = new HashMap<String, Object>();
                            else if (propertyTag.equals(elementName))
                                ;
                            else if (keyTag.equals(elementName))
                                propertyName = parser.nextText();
                            else if (booleanTag.equals(elementName))
                                properties.put(propertyName,Boolean.valueOf(parser.nextText()));
                            else if (byteArrayTag.equals(elementName))
                                properties.put(propertyName,BinaryText.convert(parser.nextText()));
                            else if (dateTimeTag.equals(elementName))
                                properties.put(propertyName,IsoDateParser.parseDate(parser.nextText()));
                            else if (stringTag.equals(elementName))
                                properties.put(propertyName,parser.nextText());
                            else if (unsignedIntTag.equals(elementName))
                                properties.put(propertyName,Long.parseLong(parser.nextText()));
                            else 
                                log.warn("TAG " + elementName + " IGNORING UNSUPPORTED TAG FROM NAMESPACE '" + elementNs + "'");
                        }
                    break;
                    case XmlPullParser.END_TAG:
                        if (log.isDebugEnabled())
                            log.debug("TAG "+elementName+" END TAG FROM NAMESPACE '"+elementNs+"'");
                        // Only the full namespace ends the loop, while children may also be
                        // unqualified.
                        if (inspectMediumTag.equals(elementName)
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
        } catch (XmlPullParserException xmlex) {
            // XML and I/O errors are wrapped in ServerFailureException.
            throw new ServerFailureException("Unable to parse XML", xmlex);
        } catch (IOException ioex) {
            throw new ServerFailureException("Unable to parse XML", ioex);
        }
    }

    /**
     * Passes the parsed fields as they are, so any field whose element was absent reaches report
     * as null.
     */
    @Override
    public final void execute() {
        // Handle the inspection result.
        context.receiptHandler.report(code,description,contractId,imageValue);
        // Set only after report returns without throwing.
        entry.resultCode = 200;
    }
}
