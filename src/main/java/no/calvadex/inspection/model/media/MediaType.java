package no.calvadex.inspection.model.media;

/**
 * Available media for inspection of tickets of all kinds.
 *
 * @see no.calvadex.inspection.model.Inspection
 */
public enum MediaType {
    /**
     * Codes are not contiguous: 3 is skipped, and NONE and UNKNOWN use negative values.
     * Inspection.toBundle stores this code.
     */
    PAPER(0), DESFIRE(1), ULTRALIGHT(2), APP_ID(4), QR(5), NONE(-1), UNKNOWN(-2);

    public final int code;

    MediaType(int code) {
        this.code = code;
    }
}
