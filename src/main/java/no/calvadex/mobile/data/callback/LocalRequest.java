/*
 * Base for local requests, with no offline or server-error handling of its own. A missing network
 * and a server exception are both logged at debug level and turned into onError. Subclasses
 * override showLoading or onSystemError to handle those cases differently.
 */
package no.calvadex.mobile.data.callback;

import android.content.Context;

import androidx.annotation.NonNull;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.ExceptionSentinel;
import no.calvadex.mobile.util.Logger;

/**
 * Request callback for local requests; reports missing network and system errors as errors.
 */
public abstract class LocalRequest<T> extends AbstractCallback<T> {
    private static final String TAG = LocalRequest.class.getName();

    public LocalRequest(@NonNull Context context) {
        super(context);
    }

    @Override
    public void showLoading() {
        Logger.logDebug(TAG, "Got network missing in local request");
        onError(new AppException((Throwable) new ExceptionSentinel()));
    }

    @Override
    public void onSystemError(@NonNull final AppServerException systemException) {
        Logger.logDebug(TAG, "Got system exception in local request");
        // The AppServerException is passed straight through, as it is itself an AppException.
        onError(systemException);
    }
}
