/*
 * Runs a subclass's loadInBackground inside the loader made by onCreateLoader, retries IO
 * failures, and hands the resulting Holder to a RequestCallback. The constructor shows progress
 * and the loader caches its holder. onLoadFinished destroys the loader and posts the holder to the
 * Handler's thread, where deliverResult picks an offline notice, system-exception handling, an
 * error or a result. Exceptions from loading arrive as holder values, an AppException or an
 * ErrorPlaceholder, and are not thrown.
 */
package no.calvadex.mobile.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.favorites.SystemExceptionServiceManager;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.request.callback.RequestCallback;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

@Deprecated
public abstract class AbstractLoaderCallbacks<T> implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    protected final Context context;
    /**
     * Created by the no-argument constructor, so it posts to the looper of the thread that built
     * this object; that thread needs a Looper.
     */
    private final Handler handler;
    private final int loaderId;
    private final androidx.loader.app.LoaderManager loaderManager;
    final RequestCallback listener;

    // Result value of a load that failed while the device was offline
    final class ErrorPlaceholder {
        private ErrorPlaceholder() {
        }

        ErrorPlaceholder(byte b) {
            this();
        }
    }

    protected abstract Holder<T> loadInBackground(Bundle bundle);

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object obj) {
        Holder<T> holder = (Holder<T>) obj;
        // Destroying the loader drops its cached result, so a later load with the same id starts a
        // fresh loader with a fresh attempt count.
        this.loaderManager.destroyLoader(this.loaderId);
        // The holder reaches the anonymous Runnable through withResult, and delivery to the
        // listener runs later on the handler's thread.
        this.handler.post(new Runnable() {
            private Holder<T> result;

            private Runnable withResult(Holder<T> holder) {
                this.result = holder;
                return this;
            }

            @Override
            public final void run() {
                AbstractLoaderCallbacks.this.deliverResult(this.result, loader);
            }
        }.withResult(holder));
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
    }

    public AbstractLoaderCallbacks(ContextManagerProvider contextManagerProvider, int i, RequestCallback requestCallback) {
        // The application context is stored, and the loader is built with it.
        this.context = contextManagerProvider.getContext().getApplicationContext();
        this.loaderId = i;
        this.loaderManager = contextManagerProvider.getManager();
        this.listener = requestCallback;
        this.handler = new Handler();
        // Progress shows as soon as the callbacks exist. It is hidden again both when the loader
        // delivers and in deliverResult.
        requestCallback.showProgress();
    }

    @Override
    public final androidx.loader.content.Loader<Holder<T>> onCreateLoader(int i, final Bundle bundle) {
        return new AbstractAppServerLoader(this.context, bundle) {
            private Holder<T> result = null;
            // Per-loader attempt budget: 3 allows at most three calls to the subclass's
            // loadInBackground before an IO failure is reported.
            private int retriesLeft = 3;

            @Override
            public final void deliverResult(Object obj) {
                super.deliverResult((Holder) obj);
                // Progress is hidden and onCleared is called on every delivery, including a cached
                // result.
                AbstractLoaderCallbacks.this.listener.hideProgress();
                AbstractLoaderCallbacks.this.listener.onCleared();
            }

            @Override
            protected final void onStartLoading() {
                // Every start forces a load; a loader that already holds a result returns it
                // without calling the subclass again.
                forceLoad();
            }

            @Override
            public final Object loadInBackground() {
                if (this.result != null) {
                    Logger.logInfo("AbstractLoaderCallbacks", "Result is delivered, returning same result");
                    return this.result;
                }
                // Trace: 3 becomes 2 here, then loadWithRetry lowers it to 1 and 0; at 0 an IO
                // failure is no longer retried.
                this.retriesLeft--;
                try {
                    this.result = AbstractLoaderCallbacks.this.loadInBackground(bundle);
                    ServerPostTrigger.sendRegistrationIdAsync(AbstractLoaderCallbacks.this.context);
                } catch (Exception e) {
                    // When offline, any exception becomes an ErrorPlaceholder holder, with no
                    // retry and no server-error handling.
                    if (!Locales.isNetworkConnected(getContext())) {
                        this.result = new Holder(new ErrorPlaceholder((byte) 0), null);
                    } else {
                        Exception handleException = handleException(e);
                        // Anything that is not an AppException is wrapped as CodeException with
                        // code 5014, so the holder value is an AppException here.
                        AppException appException = handleException instanceof AppException ? (AppException) handleException : new CodeException(handleException, 5014);
                        if (this.retriesLeft <= 0 || !appException.isIoFailure()) {
                            // The exception becomes the holder's value, and an EndpointException's
                            // path is passed alongside.
                            Holder<T> holder = new Holder(appException, appException instanceof EndpointException ? ((EndpointException) appException).path : null);
                            this.result = holder;
                        } else {
                            Logger.logInfo("AbstractLoaderCallbacks", "Network problem, retrying! Retries left: " + this.retriesLeft);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException unused) {
                            }
                            this.result = loadWithRetry(bundle);
                        }
                    }
                }
                return this.result;
            }

            // Same steps as loadInBackground without the cache check. It recurses after a
            // one-second pause until attempts run out or the error is not an IO failure.
            private Holder<T> loadWithRetry(Bundle bundle) {
                this.retriesLeft--;
                try {
                    this.result = AbstractLoaderCallbacks.this.loadInBackground(bundle);
                    ServerPostTrigger.sendRegistrationIdAsync(AbstractLoaderCallbacks.this.context);
                } catch (Exception e) {
                    if (!Locales.isNetworkConnected(getContext())) {
                        this.result = new Holder(new ErrorPlaceholder((byte) 0), null);
                    } else {
                        Exception handleException = handleException(e);
                        AppException appException = handleException instanceof AppException ? (AppException) handleException : new CodeException(handleException, 5014);
                        if (this.retriesLeft <= 0 || !appException.isIoFailure()) {
                            Holder<T> holder = new Holder(appException, appException instanceof EndpointException ? ((EndpointException) appException).path : null);
                            this.result = holder;
                        } else {
                            Logger.logInfo("AbstractLoaderCallbacks", "Network problem, retrying! Retries left: " + this.retriesLeft);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException unused) {
                            }
                            this.result = loadWithRetry(bundle);
                        }
                    }
                }
                return this.result;
            }

            private Exception handleException(Exception exc) {
                // Only retryable server errors go to SystemExceptionServiceManager; if that
                // handler throws, its exception replaces the original.
                if (!(exc instanceof AppException) || !((AppException) exc).isRetryableServerError()) {
                    return exc;
                }
                try {
                    SystemExceptionServiceManager.handleServiceError(AbstractLoaderCallbacks.this.context, (AppServerException) exc);
                    return exc;
                } catch (Exception e) {
                    return e;
                }
            }
        };
    }

    private void deliverResult(Holder<T> holder, androidx.loader.content.Loader loader) {
        // A holder whose value is an AppException is treated as an error; any other value is a
        // result.
        AppException appException = holder.value instanceof AppException ? (AppException) holder.value : null;
        boolean z = holder.value instanceof AbstractLoaderCallbacks.ErrorPlaceholder;
        boolean z2 = appException != null && (appException.getCause() instanceof IOException);
        boolean z3 = !Locales.isNetworkConnected(loader.getContext());
        boolean z4 = z2 && "broken pipe".equalsIgnoreCase(appException.getCause().getLocalizedMessage());
        this.listener.hideProgress();
        // A placeholder, an IOException cause while offline, or an IOException cause reading
        // "broken pipe" all show the offline snackbar instead of an error.
        if (z || (z2 && z3) || z4) {
            this.listener.showOfflineSnackbar();
        } else if (appException != null) {
            // Retryable server errors reach onSystemException; all other AppExceptions reach
            // onError.
            if (appException.isRetryableServerError()) {
                this.listener.onSystemException((AppServerException) appException);
            } else {
                this.listener.onError(appException);
            }
        } else {
            this.listener.onResult(holder);
        }
    }
}
