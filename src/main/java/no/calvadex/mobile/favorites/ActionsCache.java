/*
 * Loads the cached actions data through a worker task. loadActions checks its arguments and builds
 * a one-argument function that reads the ACTIONS entry from CacheServiceManager under the caller's
 * fetch policy. It hands that function and the callback to workerTask.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.products.ActionsData;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.data.callback.AbstractCallback;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ActionsCache {
    /**
     * Shared instance; loadActions is static, so callers don't need it.
     */
    public static final Companion companion = new Companion((byte)0);
    public static final class Companion {
        private Companion() {}

        /**
         * Both arguments must be non-null; Intrinsics throws at once otherwise, before any work is
         * handed to workerTask.
         */
        public static void loadActions(final CacheServiceManager.FetchPolicy fetchPolicy, AbstractCallback<Holder<ActionsData>> abstractCallback) {
            Intrinsics.checkParameterIsNotNull(fetchPolicy, "cacheMode");
            Intrinsics.checkParameterIsNotNull(abstractCallback, "callback");

            // Captures fetchPolicy from the enclosing call; arity 1 matches the single Context
            // argument of invoke.
            final class LoadActionsFunction extends Lambda<Holder<ActionsData>> implements Function1<Context, Holder<ActionsData>> {

                LoadActionsFunction() {
                    super(1);
                }

                @Override
                public final Holder<ActionsData> invoke(Context context) {
                    Intrinsics.checkParameterIsNotNull(context, "context");
                    // No loader function is passed for this key, unlike the INFO_PAGE and PRODUCTS
                    // lookups elsewhere in this package.
                    Holder<ActionsData> cache = CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.ACTIONS, fetchPolicy), null);
                    Intrinsics.checkExpressionValueIsNotNull(cache, "getCache<ActionsData>(co\u2026CTIONS, cacheMode), null)");
                    return cache;
                }
            }
            // The function needs a Context that the caller of loadActions never passes, so
            // workerTask has to supply it.
            WorkerTaskKt.workerTask(abstractCallback, (Function1) new LoadActionsFunction());
        }

        public Companion(byte b) {
            this();
        }
    }
}
