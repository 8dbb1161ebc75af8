package no.cytetec.client.commands;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.xmlpull.v1.XmlPullParser;

import no.cytetec.client.Capability;
import no.cytetec.client.CapabilityMask;
import no.cytetec.client.NodClient;
import no.cytetec.client.NodException;

/**
 * Parses and handles services contained in the XML document.
 *
 * This is the main 'demultiplexer' the action takes according to
 * the context and the tags we have handlers for. The parsing of the command
 * itself will be delegated to a delegated handler.
 *
 */
final public class CommandsParser {

    // to log
    private static final Logger log = NodClient.LOG;

    // Static stuff definining the connector
    public static String namespace = "http://ioas.no/nod/client/commands";
    public static String prefix = "cmd";
    /** Namespace declaration */
    public static String xmlnsDecl = "xmlns:"+CommandsParser.prefix+"=\""+CommandsParser.namespace+"\"";
    /** the Main tag */
    public static String commandsTag = "commands";
    /** tag to individual command */
    private static String commandTag = "command";
    /** tag for a command result */
    private static String resultTag = "result";

    // the output
    private Writer out;
    // true if any command expects a result.
    boolean anyExpected = false;

    public CommandsParser () {}

    /**
     * Entry point for processing an XML structure from the client
     * Implements to streaming functionality, whae running the appropriate context
     *
     * @param parser
     * @param out
     */
    public final void processResponse (XmlPullParser parser, Writer out, NodClient context, boolean parallel) throws NodException {
        // Everything raised inside, including runtime exceptions from handlers, is logged and
        // rethrown as NodException.
        try {
            this.out = out;
            int eventType = parser.getEventType();

            // Used to pass values between tag switches
            CommandEntry command = null;
            boolean endEntity = false;

            // Runs until the commands end tag in the cmd namespace. Handlers consume their own
            // elements, so this loop sees only command wrappers and unmatched tags.
            while (!endEntity) {
                String elementName = parser.getName();
                String elementNs = parser.getNamespace();

                // Simple state machine, switching on [open tag, content, close tag]
                // orthogonal to elementname to create ordering of content execution
                boolean cmdSuccess = true;
                switch (eventType) {
                    // open tag
                    case XmlPullParser.START_TAG:
                        // Each handler is chosen only when the client reports the matching
                        // capability; without it the tag falls through to the 501 branch.
                        CapabilityMask capabilities = context.context.getCapabilities();
                        // Execute the correct response handler according to the tag/
                        CommandHandler cmdhandler = null;
                        try {
                            // the main entry point
                            if (commandsTag.equals(elementName)
                                    && namespace.equals(elementNs)) {
                                // The root declares both the cmd and the apdu prefixes because
                                // ApduFrameHandler writes apdu-prefixed elements into the output.
                                out.write("<"+prefix+":commands "+xmlnsDecl+" "+ApduFrameHandler.xmlnsDecl+">\n");
                            } else if (commandTag.equals(elementName)
                                    && ("".equals(elementNs) || namespace.equals(elementNs))) {
                                if (log.isDebugEnabled())
                                    log.debug("TAG "+elementName+" FOUND COMMAND ");
                                // Init the command entry
                                command = new CommandEntry();
                                command.cmdId = parser.getAttributeValue("", "cmdID");
                                // set 'anyExpected to true if any of the expected results are true.
                                command.expected = command.expected = "true".equalsIgnoreCase(parser.getAttributeValue("", "expectedResult"));
                                // Once any command asks for a result, anyExpected stays true for
                                // the rest of the document.
                                anyExpected |= command.expected;
                                // Opened before any handler runs, so the buffered handler output
                                // copied in finally lands inside this element.
                                if (command.expected) out.write("<command cmdID=\""+command.cmdId+"\">\n");
                                // use the command entry when parsing commands contained in this virtual command
                            } else if (context.context.getCapabilities().hasCapabilities(Capability.C16_DESFIRE_APDU)
                                    && ApduFrameHandler.apduFrameTag.equals(elementName)
                                    && ApduFrameHandler.namespace.equals(elementNs)) {
                                // the exptected entry point
                                cmdhandler = new ApduFrameHandler(parser, command, context);
                            } else if ((capabilities.hasCapabilities(Capability.C22_LED_RED)
                                    || capabilities.hasCapabilities(Capability.C23_LED_GREEN)
                                    || capabilities.hasCapabilities(Capability.C24_LED_YELLOW))
                                    && "led".equals(elementName)
                                    && "http://xmlns.example/client/commands/led".equals(elementNs)) {
                                // the exptected entry point
                                cmdhandler = new LedCommandParser(parser, command, context);
                            } else if (capabilities.hasCapabilities(Capability.C26_BUZZER)
                                    && "buzz".equals(elementName)
                                    && "http://ioas.no/nod/client/commands/buzzer".equals(elementNs)) {
                                // the exptected entry point
                                cmdhandler = new BuzzerHandler(parser, command, context);
                            } else if (capabilities.hasCapabilities(Capability.C27_MESSAGE)
                                    && MessageCommandParser.messageTag.equals(elementName)
                                    && MessageCommandParser.messageNamespace.equals(elementNs)) {
                                // the exptected entry point
                                cmdhandler = new MessageCommandParser(parser, command, context);
                            } else if (capabilities.hasCapabilities(Capability.C28_DESFIRECONTENTS)
                                    && DesfireContentsHandler.desfireContentsTag.equals(elementName)
                                    && DesfireContentsHandler.namespace.equals(elementNs)) {
                                // the exptected entry point
                                cmdhandler = new DesfireContentsHandler(parser, command, context);
                            } else if (capabilities.hasCapabilities(Capability.C30_IMAGECONTENTS)
                                    && ImageContentsHandler.imageContentsTag.equals(elementName)
                                    && ImageContentsHandler.namespace.equals(elementNs)) {
                                cmdhandler = new ImageContentsHandler(parser, command, context);
                            } else if (capabilities.hasCapabilities(Capability.C25_PARALLEL_EXECUTION)
                                    && ParallelCommandParser.parallelTag.equals(elementName)
                                    && ParallelCommandParser.parallelNamespace.equals(elementNs)) {
                                cmdhandler = new ParallelCommandParser(parser, command, context);
                            } else if (capabilities.hasCapabilities(Capability.C31_INSPECTMEDIUM)
                                    && InspectMediumHandler.inspectMediumTag.equals(elementName)
                                    && InspectMediumHandler.namespace.equals(elementNs)) {
                                cmdhandler = new InspectMediumHandler(parser, command, context);
                            } else if (capabilities.hasCapabilities(Capability.C9_MOBILE_BARCODE)
                                    && QrCommandParser.qrTicketTag.equals(elementName)
                                    && QrCommandParser.qrNamespace.equals(elementNs)) {
                                cmdhandler = new QrCommandParser(parser, command, context);
                            } else {
                                // Children of an unsupported element are not consumed by any
                                // handler. This loop visits them too, and each one falls into this
                                // branch.
                                if (command != null) command.resultCode = 501;
                                log.warn("TAG "+elementName+" UNSUPPORTED START TAG FROM NAMESPACE '"+elementNs+"' this is probably due to incorrectly configured NOD Client Capabilities.");
                            }

                            // Continue processing the tag through the selected handler.
                            // commands take the command handler as a parameter, the appropriate writer.
                            if (cmdhandler != null) {
                                // parse always runs on this thread and leaves the parser at the
                                // handler's end tag; only execution may move to another thread.
                                cmdhandler.parse();
                                // execute the command through the handler
                                if (parallel & !command.expected) {
                                        // Only commands whose result is not expected run on their
                                        // own thread. Expected ones run inline, so their output is
                                        // complete before readResponse copies it.
                                        Thread t = new Thread(cmdhandler);
                                        context.registerThread(t);
                                        t.start();
                                } else {
                                        cmdhandler.run();
                                }

                            }
                        } catch (no.a.a.service.NodException nex) {
                            log.debug("Unable to execute command", nex);
                            if (command != null) {
                                command.resultCode = nex.statusCode;
                                // Dropping the writer keeps the finally block from copying partial
                                // output of a failed command.
                                command.writer = null;
                            }
                        } finally {
                            // Runs for every start tag inside an expected command, also after
                            // exceptions other than no.a.a.service.NodException. At the command tag
                            // itself the buffer is still empty.
                            if (command != null && command.expected && command.writer != null) { out.write(command.readResponse()); command.bytes.reset(); }
                        }
                        break;
                    // An ending tag that should correspond to our start tags.
                    case XmlPullParser.END_TAG:
                        if (log.isDebugEnabled())
                            log.debug(elementName+" END TAG FROM NAMESPACE '"+elementNs+"'");
                        if (commandsTag.equals(elementName)
                                && namespace.equals(elementNs)) {
                            // read until next expected tags.
                            out.write("</"+prefix+":commands>\n");
                            endEntity = true;
                        }
                        // Checked independently of the commands end tag. For expected commands the
                        // result and closing element are written, then the entry is dropped.
                        if (commandTag.equals(elementName)
                                && ("".equals(elementNs) || namespace.equals(elementNs))) {
                            // output the result tag if any is expected.
                            cmdSuccess = command.resultCode == 200 ? true : false;
                            // With parallel execution a successful command is reported as 201
                            // rather than 200; other codes pass through unchanged.
                            if (cmdSuccess & parallel) command.resultCode = 201;
                            // emit the result if the result tag is a child of this element
                            if (command.expected) this.out.write("<result>"+command.resultCode+"</result>\n");
                            // only end with '</command' if the print and thereby the start tag has been written.
                            if (command.expected) this.out.write("</command>\n");
                            // clear
                            command = null;
                        }
                        break;
                }
                // Read to the next append here
                if (!endEntity)
                    eventType = parser.next();
            }
        } catch (Throwable t) { log.error("Unable to process client response ", t);throw new NodException("Unable to process client response ", t);}
    }

    /**
     * Interface to make a common entry for different commands.
     */
    public final class CommandEntry {

        // when false for 'expected', no output is written for the command.
        boolean expected = true;
        String cmdId = null;
        int resultCode = 200;
        /**
         * Each command gets its own in-memory buffer, 128 bytes to start and growing as needed;
         * handler writes stay here until readResponse.
         */
        private ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
        Writer writer = new OutputStreamWriter(bytes, Charset.forName("UTF-8"));
        
        /**
         * CommandEntry is an inner class, so entries can only be created through a CommandsParser
         * instance.
         */
        public CommandEntry () { }

        /**
         * Get the synchronous command response from the command.
         */
        public final String readResponse () {
            // Returns null after logging if flushing or decoding fails.
            try {
                this.writer.flush();
                // Flushing first pushes characters still held by the writer into the byte buffer;
                // the bytes are then decoded as UTF-8.
                return this.bytes.toString("utf-8");
            } catch (Throwable t) {log.error("Unable to get command response", t); return null;}
        }
    }
}
