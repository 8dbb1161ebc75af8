/*
 * Runs a subclass's loadInBackground on a loader thread and reports to a ResultHandler only
 * whether it succeeded. The loader caches its outcome, and on failure it stores an AppException in
 * place of the result. onLoadFinished destroys the loader and posts to the Handler's thread, where
 * an AppException result calls onError and anything else calls onSuccess.
 */
package no.calvadex.mobile.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.util.Logger;

@Deprecated
public abstract class DbLoaderCallbacks<T> implements androidx.loader.app.LoaderManager.LoaderCallbacks<T> {
    protected final Context context;
    private final Handler handler;
    private final int loaderId;
    private final androidx.loader.app.LoaderManager loaderManager;
    final ResultHandler listener;

    protected abstract T loadInBackground(Bundle bundle);

    public DbLoaderCallbacks(Context context2, androidx.loader.app.LoaderManager manager, int i, ResultHandler resultHandler) {
        this.context = context2;
        this.loaderId = i;
        this.loaderManager = manager;
        this.listener = resultHandler;
        this.handler = new Handler();
    }

    public DbLoaderCallbacks(ContextManagerProvider contextManagerProvider, ResultHandler resultHandler) {
        this.context = contextManagerProvider.getContext();
        // This constructor always uses loader id 53, so two such callbacks on one manager share
        // that id.
        this.loaderId = 53;
        this.loaderManager = contextManagerProvider.getManager();
        this.listener = resultHandler;
        this.handler = new Handler();
    }

    @Override
    public final androidx.loader.content.Loader<T> onCreateLoader(int i, final Bundle bundle) {
        return new androidx.loader.content.AsyncTaskLoader<T>(this.context) {
            private T result = null;

            @Override
            protected final void onStartLoading() {
                Logger.logInfo("AbstractLoaderCallbacks", "Starting DB loader: " + i);
                forceLoad();
            }

            @Override
            public final T loadInBackground() {
                // A cached outcome, success or error, is returned without rerunning the load.
                if (this.result != null) {
                    return this.result;
                }
                try {
                    this.result = DbLoaderCallbacks.this.loadInBackground(bundle);
                } catch (Exception e) {
                    // The exception is stored as the result through an unchecked cast to T;
                    // non-AppExceptions are wrapped as CodeException with code 5014.
                    this.result = e instanceof AppException ? (T) e : (T) new CodeException(e, 5014);
                }
                return this.result;
            }
        };
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader<T> loader, final T result) {
        // The loader is destroyed before the outcome is posted, so the next load with this id
        // starts over.
        this.loaderManager.destroyLoader(this.loaderId);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Any result that is not an AppException, null included, counts as success.
                if (result instanceof AppException) {
                    DbLoaderCallbacks.this.listener.onError((AppException) result);
                } else {
                    DbLoaderCallbacks.this.listener.onSuccess();
                }
            }
        });
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<T> loader) {
    }
}
