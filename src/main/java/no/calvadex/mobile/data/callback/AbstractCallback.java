/*
 * Defines the callback contract a data load reports to: showLoading while waiting, onData with the
 * result, onError or onSystemError on failure, plus onStart and onStop hooks that do nothing by
 * default.
 */
package no.calvadex.mobile.data.callback;

import android.content.Context;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;

public abstract class AbstractCallback<T> {


    public final Context appContext;

    public abstract void showLoading();

    public abstract void onError(AppException e);

    public abstract void onSystemError(AppServerException systemException);

    public abstract void onData(T data);

    public void onStart() {
    }

    public void onStop() {
    }

    public AbstractCallback(Context context) {

        this.appContext = context;
    }

}
