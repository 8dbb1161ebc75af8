package no.calvadex.mobile.favorites;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import androidx.loader.app.LoaderManager;

import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;
import no.calvadex.mobile.data.callback.AbstractCallback;
import no.calvadex.mobile.thread.task.WorkerTaskKt;

/**
 * CacheService services API
 * ----------
 * CacheService services provides direct access to service methods that manage cached data.
 * See {@code no.calvadex.mobile.favorites.CacheServiceManager} for more information about cached data.
 */
public final class CacheService {

    /**
     * Shared holder. loadCache is static, so the instance carries no state.
     */
    public static final CacheActions instance = new CacheActions();

    /** Java callers name the holder as the Kotlin companion. */
    public static final CacheActions Companion = instance;

    /**
     * CacheActions
     * --------
     * CacheActions loads cached data through a loader.
     */
    public static final class CacheActions {

        private CacheActions() {
        }

        /**
         * Loads the cached data on a worker task instead of a loader, for callbacks that are not
         * tied to a fragment's LoaderManager. The callback receives the Holder.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public static kotlinx.coroutines.Job getCache(final CacheKey cacheRequest, AbstractCallback callback) {
            Intrinsics.checkNotNullParameter(cacheRequest, "cacheRequest");
            Intrinsics.checkNotNullParameter(callback, "callback");
            return WorkerTaskKt.workerTask(callback, context -> CacheServiceManager.getCache((android.content.Context) context, cacheRequest, null));
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        public static void loadCache(ContextManagerProvider loaderRequest, final CacheKey cacheRequest, RequestCallback callback) {
            Intrinsics.checkNotNullParameter(loaderRequest, "loaderRequest");
            Intrinsics.checkNotNullParameter(cacheRequest, "cacheRequest");
            Intrinsics.checkNotNullParameter(callback, "callback");

            final LoaderManager manager = loaderRequest.getManager();
            // The data type code is the loader id, so loads for the same data type share one id.
            final int reference = cacheRequest.dataType.code;

            // The key travels as a Bundle and is rebuilt in the background. Anything not written
            // by toBundle is lost.
            manager.initLoader(reference, cacheRequest.toBundle(), new AbstractLoaderCallbacks<CachedData>(loaderRequest, reference, callback) {
                @Override
                public Holder<CachedData> loadInBackground(Bundle bundle) {
                    Intrinsics.checkNotNullParameter(bundle, "bundle");

                    // A null parser means no custom stream parser is used.
                    Holder<CachedData> cache = CacheServiceManager.getCache(context, new CacheKey(bundle), null);

                    Intrinsics.checkNotNullExpressionValue(cache, "getCache(context, CacheRequest(bundle), null)");
                    return cache;
                }
            });
        }
    }
}
