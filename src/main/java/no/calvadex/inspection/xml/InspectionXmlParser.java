package no.calvadex.inspection.xml;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Inspection pseudo-parser. It contains an XML reader whose content handler
 * is an instance of {@link no.calvadex.inspection.xml.InspectionXmlHandler}
 * that collects the inspection information.
 *
 * @see org.xml.sax.XMLReader
 * @see no.calvadex.inspection.model.Inspection
 */
public final class InspectionXmlParser {

    /**
     * Created on the first construction and reused by later parsers.
     */
    private static SAXParserFactory parserFactory;
    public XMLReader reader;
    public InspectionXmlHandler handler;

    public InspectionXmlParser() throws ParserConfigurationException, SAXException {
        if (parserFactory == null) {
            parserFactory = SAXParserFactory.newInstance();
            // The handler reads localName, which a JVM parser fills only when namespace-aware (Android's is by default).
            parserFactory.setNamespaceAware(true);
        }

        reader = parserFactory.newSAXParser().getXMLReader();
        try {
            // Turning these off stops the reader from loading entity content from outside the
            // document. If the reader rejects either feature, its own defaults stay in effect.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // Reader does not support these features
        }
        // Each parser owns one handler that accumulates into a single Inspection, so each document
        // needs a new parser.
        handler = new InspectionXmlHandler();
        reader.setContentHandler(handler);
    }
}
