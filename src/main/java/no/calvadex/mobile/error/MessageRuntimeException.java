package no.calvadex.mobile.error;

/**
 * A runtime exception carrying a message.
 */
public final class MessageRuntimeException extends RuntimeException {
    /**
     * Unlike AppException subclasses, it is not reported when constructed.
     */
    public MessageRuntimeException(String message) {
        super(message);
    }
}
