package no.calvadex.mobile.error;

import android.util.SparseArray;

import java.io.IOException;

import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.TextUtilsKt;

/**
 * Application general exceptions.
 */
public class AppException extends RuntimeException {
    /**
     * Message formats keyed by CodeException codes, where %s takes the code. The array grows past
     * its initial capacity of 10.
     */
    public static final SparseArray<String> messageTemplates = new SparseArray<>(10);

    static {
        messageTemplates.put(5010, "Code %s timeout");
        messageTemplates.put(5011, "Code %s Socket timeout");
        messageTemplates.put(5012, "Code %s Payment timeout");
        messageTemplates.put(5013, "Code %s Server JSON-error");
        messageTemplates.put(5014, "Code %s DB error");
        messageTemplates.put(5015, "Code %s DB migration error");
        messageTemplates.put(5016, "Code %s E. error");
        messageTemplates.put(5017, "Code %s Connection error");
        messageTemplates.put(5018, "Code %s HTTP error");
        messageTemplates.put(5019, "Code %s Close connection error");
        messageTemplates.put(5020, "Code %s JSON error");
        messageTemplates.put(5021, "Code %s Backup error");
        messageTemplates.put(5023, "Code %s Invalid data 3. part");
        messageTemplates.put(5024, "Code %s Invalid version 3. part");
        messageTemplates.put(5025, "Code %s Illegal products data");
        messageTemplates.put(5026, "Code %s Reading Travelcard failed");
        messageTemplates.put(5027, "Code %s Unknown card");
    }

    /**
     * Guards report(), so one instance is sent to Crashlytics at most once.
     */
    private boolean reported;

    public AppException() {
        this(null);
    }

    public AppException(Throwable rootCause) {
        super(rootCause);

        // CodeException subclasses report from their own constructor instead, because their code
        // is still unset while this constructor runs.
        if (!(this instanceof CodeException)) {
            report();
        }

        if (Logger.debuggable && rootCause != null) {
            rootCause.printStackTrace();
        }
    }

    public final void report() {
        if (!reported && Logger.isReportable(this)) {
            Logger.reportToCrashlytics(this);
            reported = true;
        }
    }

    /**
     * Returns true if the exception was caused by an IO failure of some sort
     * (network, closed socket, etc...)
     *
     * @return whether we have an IO failure
     */
    public final boolean isIoFailure() {
        // An IOException cause counts as an IO failure, except for a server exception whose
        // metadata offers only a close button.
        return getCause() instanceof IOException
                && (!(this instanceof AppServerException) || !((AppServerException) this).hasOnlyCloseButton());

    }

    /**
     * Returns true if the reported failure was caused either by communication
     * problem, or by server touched failure.
     *
     * @return whether to offer retry
     */
    public final boolean isRetryable() {
        // Order matters. IO failures are retryable before any code is checked, and
        // AppServerException must be tested before EndpointException and CodeException, which it
        // extends.
        if (isIoFailure()) {
            return true;
        } else if (this instanceof AppServerException) {
            AppServerException appServerException = (AppServerException) this;
            switch (appServerException.code) {
                case 50:
                    // Code 50 allows a retry only once the server's RetryAfter time has been
                    // reached.
                    long retryUnlockTime = TextUtilsKt.parseMillisOrNow(
                            appServerException.metadata.get(AppServerException.KEY_RETRY_AFTER));
                    return retryUnlockTime <= System.currentTimeMillis();

                // Server error codes that never allow a retry
                case 839:
                case 881:
                case 1009:
                case 1074:
                case 1174:
                    return false;

                default:
                    // Other server codes are retryable unless the server offered only a close
                    // button.
                    return !appServerException.hasOnlyCloseButton();
            }
        } else if (this instanceof EndpointException) {
            return true;
        } else if (this instanceof CodeException) {
            CodeException codeException = (CodeException) this;
            switch (codeException.code) {
                // 5012 and 5017 are retryable; 5017 is the code every ConnectionException carries.
                // All other codes are not.
                case 5012:
                case 5017:
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the reported failure was caused by server touched failure
     * and we are allowed to retry.
     *
     * @return whether to offer retry
     */
    public final boolean isRetryableServerError() {
        // Only codes 50, 904 and 1009 count here, regardless of metadata or retry time.
        if (!(this instanceof AppServerException)) {
            return false;
        }
        AppServerException appServerException = (AppServerException) this;
        switch (appServerException.code) {
            case 50:
            case 904:
            case 1009:
                return true;
            default:
                return false;
        }
    }
}
