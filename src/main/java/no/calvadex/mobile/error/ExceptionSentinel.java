package no.calvadex.mobile.error;

/**
 * A marker exception type without cause or message.
 */
public final class ExceptionSentinel extends RuntimeException {
    public static final Marker marker = new Marker();

    public static final class Marker {
        private Marker() {
        }

    }

    /**
     * Carries neither cause nor message and is not reported when constructed.
     */
    public ExceptionSentinel() {
    }
}
