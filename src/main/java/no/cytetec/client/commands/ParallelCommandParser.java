/*
 * Handles a parallel block by streaming it. The opening parallel tag writes a prefixed opening tag
 * to the entry's writer, and each nested commands element goes to a new CommandsParser that shares
 * this parser and writer. The closing parallel tag writes the matching closing tag. Nested
 * commands therefore run and produce their output during parse(), which is why execute() is empty.
 * The entry's result code is taken from delay once the loop ends.
 */
package no.cytetec.client.commands;

import java.io.IOException;
import java.io.Writer;

import no.cytetec.client.NodClient;
import no.cytetec.client.NodException;
import no.a.a.service.WrappedException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for Parallel commands. The inner commands are handled while the XML
 * is parsed.
 */
public final class ParallelCommandParser extends CommandHandler {
    private static final org.slf4j.Logger log = NodClient.LOG;

    // Constants. See javadoc in MessageCommandParser which mirrors these
    public static String parallelNamespace =
            "http://xmlns.example/client/commands/parallel";
    /**
     * Used as the prefix on the tags this parser writes, for example "<prl:parallel>".
     */
    public static String parallelPrefix = "prl";
    public static String namespaceDeclaration =
            "xmlns:" + parallelPrefix
            + "=\"" + parallelNamespace + "\"";
    public static String parallelTag = "parallel";
    /**
     * Taken from the entry at the start of parse(), so every nested CommandsParser writes into the
     * same output as the wrapping tags.
     */
    private Writer writer;
    /**
     * Reset to 200 at the start of parse() and again on the closing tag, so a completed parse
     * always stores 200.
     */
    private int delay = 500;

    /**
     * Creates the parser for a Parallel command.
     */
    public ParallelCommandParser(final XmlPullParser parser,
            final CommandsParser.CommandEntry entry,
            final NodClient context) {
        super(parser, entry, context);
    }

    @Override
    public final void parse() throws NodException {
        try {
            writer = entry.writer;
            // Parsing the document
            int eventType = parser.getEventType();
            boolean done = false;
            // Reset on every call, so the initial 500 never reaches the result code.
            delay = 200;
            while (!done) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Starting a tag
                    if (parallelTag.equals(name)
                            && (("".equals(namespace)) || parallelNamespace
                                    .equals(namespace))) {
                        log.debug("FOUND MESSAGE");
                        writer.write("<" + parallelPrefix + ":" +
                                parallelTag + ">\n");
                    } else if (CommandsParser.commandsTag.equals(name)
                            && CommandsParser.namespace.equals(namespace)) {
                        CommandsParser cp = new CommandsParser();
                        // Passes true here, whereas NodClientResponseParser passes false for
                        // top-level commands. It leaves the shared parser wherever CommandsParser
                        // stops, and this loop continues from there.
                        cp.processResponse(parser, writer, context, true);
                    } else {
                        // Unsupported tag
                        log.warn("TAG " + name
                                + " IGNORING UNSUPPORTED START TAG FROM "
                                + "NAMESPACE '" + namespace + "'");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (log.isDebugEnabled()) {
                        log.debug(name
                                + " END TAG FROM NAMESPACE '" + namespace + "'");
                    }
                    // Only a closing parallel tag in the parallel namespace ends the block and
                    // writes its closing tag.
                    if (parallelTag.equals(name)
                            && ((parallelNamespace.equals(namespace)))) {
                        delay = 200;
                        done = true;
                        writer.write("</" + parallelPrefix + ":" +
                                parallelTag + ">\n");
                    }
                    break;
                default:
                    // Do nothing
                }
                if (!done) {
                    eventType = parser.next();
                }
            }
            // Reached only when the loop ends normally. An exception leaves the result code unset.
            entry.resultCode = delay;
        } catch (XmlPullParserException e) {
            // IOException can also come from writer.write, and it is reported under the same parse
            // message.
            throw new WrappedException("Unable to parse XML", e);
        } catch (IOException e) {
            throw new WrappedException("Unable to parse XML", e);
        }
    }

    @Override
    final void execute() {
        // This command has already been taken care of in parse()
    }

}
