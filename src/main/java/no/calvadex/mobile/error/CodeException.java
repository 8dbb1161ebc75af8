package no.calvadex.mobile.error;

/**
 * Exception located by arbitrary (non-server) code, to specify a failure.
 */
public class CodeException extends AppException {
    /**
     * Looked up in AppException.messageTemplates and in the retry rules.
     */
    public final int code;

    public CodeException(Throwable rootCause, int code) {
        super(rootCause);
        this.code = code;
        // Reported here so the report already sees code assigned.
        report();
    }
}
