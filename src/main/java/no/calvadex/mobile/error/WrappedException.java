package no.calvadex.mobile.error;

/**
 * A dummy exception Throwable, to wrap existing Throwable exceptions, without
 * touching their typing.
 */
public final class WrappedException extends RuntimeException {
    /**
     * The only Marker instance, because Marker's constructor is private.
     */
    public static final Marker marker = new Marker();

    public static final class Marker {
        private Marker() {
        }

    }

    public WrappedException(Throwable cause) {
        super(cause);
    }
}
