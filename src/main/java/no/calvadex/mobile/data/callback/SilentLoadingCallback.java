/*
 * Callback that reacts to nothing: every event is a no-op. showLoading and onSystemError are
 * final, so subclasses cannot add loading UI or server-error handling, while onError and onData
 * stay overridable.
 */
package no.calvadex.mobile.data.callback;

import android.content.Context;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;

public abstract class SilentLoadingCallback<T> extends AbstractCallback<T> {

    @Override
    public final void showLoading() {
    }

    @Override
    public void onError(AppException e) {

    }

    @Override
    public final void onSystemError(AppServerException systemException) {

    }


    @Override
    public void onData(T data) {

    }



    public SilentLoadingCallback(Context context) {

        super(context);

    }
}
