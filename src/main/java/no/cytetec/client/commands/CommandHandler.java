package no.cytetec.client.commands;

import org.xmlpull.v1.XmlPullParser;

import no.cytetec.client.NodClient;
import no.cytetec.client.NodException;
import no.cytetec.client.commands.CommandsParser.CommandEntry;

/**
 * Base command handler 
 *
 */
abstract public class CommandHandler implements Runnable {
    
    final XmlPullParser parser;
    final CommandEntry entry;
    final NodClient context;
    /**
     * Named after the runtime subclass, e.g. "HANDLE_BuzzerHandler", so the monitor tracks each
     * handler type separately.
     */
    private final String listenerName = "HANDLE_"+getClass().getSimpleName();
    
    public CommandHandler (XmlPullParser parser, CommandEntry entry, NodClient context) {
        this.parser = parser;
        this.entry = entry;
        this.context = context;
    }
    
    /**
     * Parse the virtual command contained in the xml stream.
     * 
     * @throws NodException
     */
    public abstract void parse() throws NodException;
    
    /**
     * Will be invoked after parsing to run the actual command
     */
    abstract void execute() throws NodException;
    
    /**
     * As a runnable, the handler will just execute, nothing more.
     */
    public final void run () {
        try {
            context.monitor.start(listenerName);
            this.execute();
        } catch (NodException ne) {
            // When the handler runs inline, CommandsParser catches this and records the 500 on the
            // command.
            throw new no.a.a.service.NodException(500, "Unexpected error during listener execution", ne);
        } finally {
            // Exit is in finally, so every enter is matched even when execute throws.
            context.monitor.stop(listenerName);
        }
    }
}
