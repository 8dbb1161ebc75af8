/*
 * A worker-task function that reads one cache through CacheServiceManager.getCache. It returns the
 * Holder, whose value is the cached data.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;

public final class GetCacheCallback extends Lambda<Holder<CachedData>> implements Function1<Context, Holder<CachedData>> {

    public GetCacheCallback(CacheKey cacheRequest) {
        super(1);
        this.cacheRequest = cacheRequest;
    }

    final CacheKey cacheRequest;

    @Override
    public Holder<CachedData> invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // A null parser is passed on to the download step whenever a refresh is needed. The key's
        // scope decides whether a failed read falls back to the local copy.
        Holder<CachedData> cache = CacheServiceManager.getCache(context, cacheRequest, null);

        Intrinsics.checkNotNullExpressionValue(cache, "getCache(context, cacheRequest, null)");
        return cache;
    }
}
