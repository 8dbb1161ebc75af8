package no.calvadex.mobile.error2;

import no.calvadex.mobile.api.EndpointCodes;

/**
 * Generates codes to use for referencing errors.
 * <p>
 * These are mostly used to look up user friendly error messages, in a CSV file
 * for this purpose.
 */
public final class ErrorCode {
    String key;
    String displayKey;

    protected ErrorCode(int typeId, int errorCode) {
        this(typeId, errorCode, null);
    }

    /**
     * Builds typeId-errorCode-endpointCode; for example (3, 50, null) gives "3-50-0". The loader
     * drops the last segment when matching two-part mapping codes.
     */
    protected ErrorCode(int typeId, int errorCode, String path) {
        StringBuilder builder = new StringBuilder();
        builder.append(typeId).append("-").append(errorCode).append("-");
        if (path == null) {
            builder.append(0);
        } else {
            builder.append(EndpointCodes.endpointCodes.get(path));
        }
        this.key = builder.toString();
        // Starts equal to key and is the text that ${feilkode} shows.
        this.displayKey = builder.toString();
    }
}
