/*
 * Parses a buzz command whose four numeric children, freq, duration, pause and repeat, are kept as
 * Long fields, then on execution reads those values and reports result 200. parse starts on the
 * buzz start tag where the dispatcher stopped and ends on the buzz end tag in the buzzer
 * namespace, leaving the parser there. execute, called through run, needs all four values to have
 * been parsed. Non-numeric values and XML or I/O failures surface as ServerErrorException.
 */
package no.cytetec.client.commands;

import java.io.IOException;

import org.slf4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import no.cytetec.client.NodClient;
import no.cytetec.client.commands.CommandsParser.CommandEntry;
import no.a.a.service.ServerErrorException;

/**
 * Command for ring a buzzer.
 *
 */
final public class BuzzerHandler extends CommandHandler {

    private static final Logger log = NodClient.LOG;

    /**
     * Each stays null until its element is parsed, and a repeated element overwrites the earlier
     * value.
     */
    private Long freq;
    private Long duration;
    private Long pause;
    private Long repeat;

    public BuzzerHandler(XmlPullParser parser, CommandEntry entry, NodClient context) {
        super(parser, entry, context);
    }

    /**
     * Loops over pull events until the closing buzz tag, filling the four fields from the text of
     * their elements.
     */
    @Override
    public final void parse() {
        try {

            // Uses the event already current, so the buzz start tag that triggered dispatch is
            // matched in the first pass.
            int eventType = parser.getEventType();
            boolean endEntity = false;
            while (!endEntity) {
                String elementName = parser.getName();
                String elementNs = parser.getNamespace();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Every child is accepted either unqualified or in the buzzer namespace.
                        if ("buzz".equals(elementName)
                                && ("".equals(elementNs) || "http://ioas.no/nod/client/commands/buzzer".equals(elementNs))) {
                            if (log.isDebugEnabled())
                                log.debug("TAG "+elementName+" FOUND BUZZ");
                        } else if ("freq".equals(elementName)
                                && ("".equals(elementNs) || "http://ioas.no/nod/client/commands/buzzer".equals(elementNs))) {
                            if (log.isDebugEnabled())
                                log.debug("TAG "+elementName+" FOUND FREQ");
                            try {
                                // Long.parseLong accepts only an optional sign and decimal digits,
                                // so text such as " 440" with a space fails and becomes a
                                // ServerErrorException; nextText leaves the parser on the freq end
                                // tag, which the loop's next() steps over.
                                freq = Long.parseLong(parser.nextText());
                            } catch (NumberFormatException nfe) {
                                throw new ServerErrorException("The required tag \"freq\" does not contain a number");
                            }
                        } else if ("duration".equals(elementName)
                                && ("".equals(elementNs) || "http://ioas.no/nod/client/commands/buzzer".equals(elementNs))) {
                            if (log.isDebugEnabled())
                                log.debug("TAG "+elementName+" FOUND DURATION");
                            try {
                                duration = Long.parseLong(parser.nextText());
                            } catch (NumberFormatException nfe) {
                                throw new ServerErrorException("The required tag \"duration\" does not contain a number");
                            }
                        } else if ("pause".equals(elementName)
                                && ("".equals(elementNs) || "http://ioas.no/nod/client/commands/buzzer".equals(elementNs))) {
                            if (log.isDebugEnabled())
                                log.debug("TAG "+elementName+" FOUND PAUSE");
                            try {
                                pause = Long.parseLong(parser.nextText());
                            } catch (NumberFormatException nfe) {
                                throw new ServerErrorException("The required tag \"pause\" does not contain a number");
                            }
                        } else if ("repeat".equals(elementName)
                                && ("".equals(elementNs) || "http://ioas.no/nod/client/commands/buzzer".equals(elementNs))) {
                            if (log.isDebugEnabled())
                                log.debug("TAG "+elementName+" FOUND REPEAT");
                            try {
                                repeat = Long.parseLong(parser.nextText());
                            } catch (NumberFormatException nfe) {
                                throw new ServerErrorException("The required tag \"repeat\" does not contain a number");
                            }
                        } else {
                            // Unknown start tags are logged at error level but do not stop
                            // parsing.
                            log.error("TAG "+elementName+" IGNORING UNSUPPORTED START TAG FROM NAMESPACE '"+elementNs+"'");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (log.isDebugEnabled())
                            log.debug("TAG "+elementName+" END TAG FROM NAMESPACE '"+elementNs+"'");
                        // Parsing ends only on a buzz end tag carrying the full buzzer namespace.
                        if ("buzz".equals(elementName)
                                && "http://ioas.no/nod/client/commands/buzzer".equals(elementNs)) {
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
            // XML and I/O failures are both rethrown as ServerErrorException with the cause
            // attached.
            throw new ServerErrorException("Unable to parse XML", xmlex);
        } catch (IOException ioex) {
            throw new ServerErrorException("Unable to parse XML", ioex);
        }
    }

    /**
     * Runs after parse; the only output is the result code on the shared entry, and nothing is
     * written to its writer.
     */
    @Override
    final void execute() {
        // No buzzer is driven here; the parsed values are only read.
        freq.longValue();
        duration.longValue();
        pause.longValue();
        repeat.longValue();
        // Reached only when all four values are present.
        entry.resultCode = 200;
    }
}
