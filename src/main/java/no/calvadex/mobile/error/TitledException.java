/*
 * MessageException whose AlertInfo is built from a title string and a message string, or is left
 * null by the no-argument constructor.
 */
package no.calvadex.mobile.error;

import no.calvadex.mobile.util.AlertInfo;

/**
 * Exceptions that carry a {@link AlertInfo} object directly
 */
public final class TitledException extends MessageException {
    public TitledException() {
        this(null);
    }

    private TitledException(AlertInfo info) {
        super(info);
    }

    public TitledException(String title, String message) {
        this(new AlertInfo((CharSequence) title, (CharSequence) message));
    }
}
