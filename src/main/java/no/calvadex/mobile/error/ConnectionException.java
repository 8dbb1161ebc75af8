/*
 * Connection failure filed under code 5017, which AppException.isRetryable treats as retryable,
 * with an extra int value.
 */
package no.calvadex.mobile.error;

/**
 * Network connection exception.
 */
public final class ConnectionException extends CodeException {
    public final int value;

    public ConnectionException(int errorValue) {
        super(null, 5017);
        this.value = errorValue;
    }
}
