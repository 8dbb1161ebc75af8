package no.calvadex.mobile.model;

import no.calvadex.mobile.util.Logger;

/**
 * Exception handling with a code, or code 1 with a delay
 */
public class HandlingException {
    private static final String TAG = HandlingException.class.getName();
    /**
     * Exception code or 1 for delay
     */
    public final int code;

    public final long delayMillis;

    /**
     * An int literal selects this constructor; a long such as 5000L selects the delay one. A code
     * of 1 given here carries no delay.
     */
    public HandlingException(final int code) {
        this.code = code;
        delayMillis = 0;
        Logger.logInfo(TAG, "Created exception handling " + code);
    }

    /**
     * Create a delay exception
     *
     * @param delay in millis
     */
    public HandlingException(final long delay) {
        // Code 1 is reserved for delays.
        this.code = 1;
        this.delayMillis = delay;
        Logger.logInfo(TAG, "Created exception handling 1, delayed " + delay);
    }
}
