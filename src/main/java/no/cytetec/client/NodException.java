package no.cytetec.client;

/**
 * Thrown by NodClient when communication with NOD fails.
 */
public class NodException extends Exception
{
    public NodException(String message)
    {
        super(message);
    }
    
    /**
     * Keeps the cause, for example an interrupt or a parser failure.
     */
    public NodException(String message, Throwable t)
    {
        super(message, t);
    }
}
