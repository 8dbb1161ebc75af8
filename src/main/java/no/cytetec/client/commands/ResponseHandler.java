package no.cytetec.client.commands;

import java.io.Reader;
import java.io.Writer;

import no.cytetec.client.NodException;

/**
 * Interface for response handlers which process responses from the NOD server
 *
 *
 */
public interface ResponseHandler {
    /**
     * Parses a response element from a NOD service response.
     *
     * @param xpp
     *            Reader with the response to handle
     * @param writer
     *            Writer to write responses to
     * @return True if the command was found and handled, false if not found
     * @throws NodException
     *             If an exception occurs when processing a
     *             command
     */
    boolean parse(final Reader xpp, final Writer writer)
            throws NodException;

    /**
     * Content type of the bodies posted for this handler.
     *
     * @return The value of the Content-Type request header
     */
    String getContentType();

    /**
     * Content type this handler parses
     *
     * @return The value of the Accept request header
     */
    String getAcceptType();
}
