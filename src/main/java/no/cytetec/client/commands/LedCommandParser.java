/*
 * Reads one LED command from the shared pull parser, beginning at the parser's current event and
 * stopping on the closing led element in the led namespace. It stores the colour, duration, pause
 * and repeat values in fields for execute(). parse() must run before execute(), which requires all
 * three numbers and then sets result code 200. Bad values raise BadArgumentException, and XML or
 * I/O failures are rethrown as ServerErrorException.
 */
package no.cytetec.client.commands;

import java.io.IOException;

import no.cytetec.client.NodClient;
import no.a.a.service.BadArgumentException;
import no.a.a.service.ServerErrorException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for command to set the LED. Syntax of the ML is as follows:
 * <led>
 * <colour>red|green|yellow</colour>
 * <duration></duration>
 * <pause></pause>
 * <repeat></repeat>
 * </led>
 */
public final class LedCommandParser extends CommandHandler {
    /**
     * Shares the client-wide logger, so these debug and warn lines appear in the same log as the
     * rest of the client.
     */
    private static final org.slf4j.Logger log = NodClient.LOG;
    /**
     * Colour of the LED
     */
    private String colour = null;
    /**
     * Value of the duration tag
     */
    private Long duration = null;
    /**
     * Value of the pause tag
     */
    private Long pause = null;
    /**
     * Value of the repeat tag
     */
    private Long repeat = null;

    /**
     * The parser, command entry and client context all go to CommandHandler, and parse() and
     * execute() read them from there.
     */
    public LedCommandParser(final XmlPullParser parser,
            final CommandsParser.CommandEntry entry,
            final NodClient context) {
        super(parser, entry, context);
    }

    @Override
    public final void parse() {
        try {
            // Starts from the current event instead of calling next(). If the parser already sits
            // on a start tag, that tag is handled in the first pass.
            int eventType = parser.getEventType();
            boolean done = false;
            while (!done) {
                // Read for every event, including text, where getName() gives null. Each
                // comparison puts the constant first, so a null name just fails to match.
                String name = parser.getName();
                String namespace = parser.getNamespace();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // An empty namespace is accepted as well as the led namespace, so unqualified
                    // child tags also match.
                    if ("led".equals(name)
                            && (("".equals(namespace)) || "http://xmlns.example/client/commands/led"
                                    .equals(namespace))) {
                        if (log.isDebugEnabled()) {
                            log.debug("TAG " + name + " FOUND LED");
                        }
                        // Nothing to do
                    } else if ("colour".equals(name)
                            && (("".equals(namespace)) || "http://xmlns.example/client/commands/led"
                                    .equals(namespace))) {
                        if (log.isDebugEnabled()) {
                            log.debug("TAG " + name + " FOUND COLOUR");
                        }
                        // nextText() consumes the text and leaves the parser on the matching end
                        // tag, which the next pass ignores. The check is exact and case-sensitive,
                        // so "Red" is rejected.
                        colour = parser.nextText();
                        if (!("red".equals(colour) || "green".equals(colour) || "yellow"
                                .equals(colour))) {
                            // The tag does not contain a supported colour
                            throw new BadArgumentException(
                                    "The required tag \"colour\" does not contain a valid colour reference \"red\", \"green\" or \"blue\"");
                        }
                    } else if ("duration".equals(name)
                            && (("".equals(namespace)) || "http://xmlns.example/client/commands/led"
                                    .equals(namespace))) {
                        if (log.isDebugEnabled()) {
                            log.debug("TAG " + name + " FOUND DURATION");
                        }
                        try {
                            // parseLong does not trim. "1500" gives 1500L, but " 1500" throws and
                            // is reported as a BadArgumentException.
                            duration = Long.parseLong(parser.nextText());
                        } catch (NumberFormatException e) {
                            // The tag does not contain a valid number
                            throw new BadArgumentException(
                                    "The required tag \"duration\" does not contain a number");
                        }
                    } else if ("pause".equals(name)
                            && (("".equals(namespace)) || "http://xmlns.example/client/commands/led"
                                    .equals(namespace))) {
                        if (log.isDebugEnabled()) {
                            log.debug("TAG " + name + " FOUND PAUSE");
                        }
                        try {
                            pause = Long.parseLong(parser.nextText());
                        } catch (NumberFormatException e) {
                            // The tag does not contain a valid number
                            throw new BadArgumentException(
                                    "The required tag \"pause\" does not contain a number");
                        }
                    } else if ("repeat".equals(name)
                            && (("".equals(namespace)) || "http://xmlns.example/client/commands/led"
                                    .equals(namespace))) {
                        if (log.isDebugEnabled()) {
                            log.debug("TAG " + name + " FOUND REPEAT");
                        }
                        try {
                            repeat = Long.parseLong(parser.nextText());
                        } catch (NumberFormatException e) {
                            // The tag does not contain a valid number
                            throw new BadArgumentException(
                                    "The required tag \"repeat\" does not contain a number");
                        }
                    } else {
                        // Unknown start tags are only logged. Their children still arrive as later
                        // start tags and get matched on their own.
                        log.warn("TAG " + name
                                + " UNSUPPORTED START TAG FROM NAMESPACE '"
                                + namespace + "'");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (log.isDebugEnabled()) {
                        log.debug("TAG " + name + " END TAG FROM NAMESPACE '"
                                + namespace + "'");
                    }
                    // Found the end of the led block
                    if ("led".equals(name)
                            && ("http://xmlns.example/client/commands/led"
                                    .equals(namespace))) {
                        // Only a closing led tag in the led namespace ends the loop. An
                        // unqualified closing led tag does not.
                        done = true;
                    }
                    break;
                default:
                    // Do nothing
                    break;
                }
                // Once done, the parser is not advanced, so it stays on the closing led tag for
                // whoever reads next.
                if (!done) {
                    eventType = parser.next();
                }
            }
        } catch (XmlPullParserException e) {
            // Both checked parser failures are wrapped with the same message.
            throw new ServerErrorException("Unable to parse XML", e);
        } catch (IOException e) {
            throw new ServerErrorException("Unable to parse XML", e);
        }
    }

    /**
     * The colour is never read here, so a command with no colour still gets 200 as long as all
     * three numbers arrived.
     */
    @Override
    final void execute() {
        // The values are not used yet; unboxing fails if one of them was not received
        duration.longValue();
        pause.longValue();
        repeat.longValue();
        // Always return 200 on success (NOT 204)
        entry.resultCode = 200;
    }

}
