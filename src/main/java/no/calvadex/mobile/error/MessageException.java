/*
 * AppException carrying an AlertInfo message; it is reported on construction like any AppException
 * that is not a CodeException.
 */
package no.calvadex.mobile.error;

import no.calvadex.mobile.util.AlertInfo;

/**
 * Exception that carries a specific message.
 */
public class MessageException extends AppException {
    public final AlertInfo message;

    private MessageException() {
        this(null);
    }

    public MessageException(AlertInfo message) {
        this.message = message;
    }
}
