/*
 * Runs a subclass's loadData on an AsyncTask worker thread, retries IO failures, and reports the
 * outcome on the UI thread through the abstract hooks. performLoad builds a Holder with either the
 * loaded data or the list of exceptions collected across attempts, and caches it in result.
 * onPostExecute looks at the last collected exception to choose onTaskComplete, onTaskFailed or
 * onTaskSucceeded, each followed by onTaskFinished. ServerPostTrigger.sendRegistrationIdAsync
 * starts after each successful load. Cancellation is reported as a failure holding one
 * CodeException.
 */
package no.calvadex.mobile.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.error.ExceptionSentinel;
import no.calvadex.mobile.favorites.SystemExceptionServiceManager;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

import org.json.JSONException;

@Deprecated
public abstract class AbstractAppServerAsyncTask<T> extends AsyncTask<Bundle, Integer, Holder<T>> {
    protected Context context;
    private Holder<T> result;
    /**
     * Attempts still allowed. It starts at 3 and is decremented at the start of every performLoad
     * call, so at most three loadData attempts run per task.
     */
    private int retriesLeft;

    protected abstract Holder<T> loadData(Bundle bundle) throws JSONException;

    protected abstract void onTaskComplete();

    protected abstract void onTaskFailed(ArrayList<Exception> arrayList);

    protected abstract void onTaskFinished();

    protected abstract void onTaskSucceeded(Holder<T> holder);

    public AbstractAppServerAsyncTask(Context context2) {
        this.context = context2;
        this.retriesLeft = 3;
    }

    @Override
    protected Holder<T> doInBackground(Bundle... bundleArr) {
        // A cached holder from an earlier run is returned unchanged, so no further load or retry
        // happens.
        if (this.result != null) {
            return this.result;
        }
        Bundle bundle = null;
        if (!(bundleArr == null || bundleArr.length == 0)) {
            bundle = bundleArr[0];
        }
        return performLoad(bundle, new ArrayList());
    }

    private Holder<T> performLoad(Bundle bundle, ArrayList<Exception> arrayList) {
        Logger.logInfo("AbstractAppServerAsyncTask", "Executing performLoad. Retries left: " + this.retriesLeft);
        // Trace: 3 becomes 2 on the first attempt, 1 on the first retry and 0 on the second retry,
        // which is both the last attempt and the one skipped when offline.
        this.retriesLeft = this.retriesLeft - 1;
        try {
            // Without a connection the last attempt is not made; the sentinel marks the failure
            if (!Locales.isNetworkConnected(this.context) && this.retriesLeft == 0) {
                arrayList.add(new ExceptionSentinel());
                // onPostExecute detects failure by value being an ArrayList, so every failure
                // holder here is built from the exception list.
                this.result = new Holder(arrayList, null);
            } else {
                this.result = loadData(bundle);
                ServerPostTrigger.sendRegistrationIdAsync(this.context);
            }
        } catch (Exception e) {
            AppException appException = e instanceof AppException ? (AppException) e : new AppException(e);
            arrayList.add(appException);
            // Only IO failures are retried, after a one-second pause. The recursive call appends
            // to the same list, so the final holder carries every attempt's exception in order.
            if (this.retriesLeft > 0 && appException.isIoFailure()) {
                Logger.logInfo("AbstractAppServerAsyncTask", "Network problem, retrying! Retries left: " + this.retriesLeft);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException unused) {
                }
                this.result = performLoad(bundle, arrayList);
                return this.result;
            } else if (appException instanceof EndpointException) {
                // An EndpointException also passes its path into the holder.
                this.result = new Holder(arrayList, ((EndpointException) appException).path);
            } else {
                this.result = new Holder(arrayList, null);
            }
            // The last entry is the exception just caught. A retryable server error goes to
            // SystemExceptionServiceManager, and any exception that handler throws is appended, so
            // it becomes the entry onPostExecute inspects.
            Exception exc = arrayList.get(arrayList.size() - 1);
            if ((exc instanceof AppServerException) && ((AppServerException) exc).isRetryableServerError()) {
                try {
                    SystemExceptionServiceManager.handleServiceError(this.context, (AppServerException) exc);
                } catch (Exception e2) {
                    if (e instanceof AppException) {
                        arrayList.add(e2);
                    } else {
                        arrayList.add(new AppException(e2));
                    }
                }
            }
        }
        return this.result;
    }

    @Override
    protected void onPostExecute(Holder<T> holder) {
        Exception exception;
        ArrayList arrayList2;
        Logger.logInfo("AbstractAppServerAsyncTask", "Running onPostExecute");
        super.onPostExecute(this.result);
        if (holder.value instanceof ArrayList) {
            arrayList2 = (ArrayList) holder.value;
        } else {
            arrayList2 = null;
        }
        if (arrayList2 == null) {
            exception = null;
        } else {
            exception = (Exception) arrayList2.get(arrayList2.size() - 1);
        }
        // A sentinel last, an IOException cause while offline, or an IOException cause reading
        // "broken pipe" all go to onTaskComplete instead of onTaskFailed. Otherwise an exception
        // list means failure and no list means success.
        boolean z2 = exception != null && ((exception instanceof ExceptionSentinel) || (exception.getCause() instanceof ExceptionSentinel));
        boolean z3 = exception != null && (exception.getCause() instanceof IOException);
        boolean z4 = !Locales.isNetworkConnected(this.context);
        boolean z5 = z3 && "broken pipe".equalsIgnoreCase(exception.getCause().getLocalizedMessage());
        if (z2 || (z3 && z4) || z5) {
            onTaskComplete();
            onTaskFinished();
        } else if (arrayList2 != null) {
            onTaskFailed(arrayList2);
            onTaskFinished();
        } else {
            onTaskSucceeded(holder);
            onTaskFinished();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        ArrayList arrayList = new ArrayList();
        arrayList.add(new CodeException(null, 5017));
        onTaskFailed(arrayList);
        onTaskFinished();
    }
}
