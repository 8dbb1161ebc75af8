package no.calvadex.mobile.error2;

/**
 * Represents a single Error Code which occurs at a given time.
 */
public final class TimedError {
    final ErrorCode error;
    /**
     * May be null; the formatter then leaves ${currentTime} unreplaced.
     */
    final Long timestamp;

    protected TimedError(ErrorCode error, Long timestamp) {
        this.error = error;
        this.timestamp = timestamp;
    }
}
