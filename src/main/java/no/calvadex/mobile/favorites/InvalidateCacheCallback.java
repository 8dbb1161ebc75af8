/*
 * A worker-task function that invalidates each listed cache type in list order. Each type's
 * expiration is set to 0, so the next getCache for that type refreshes it.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.List;

import no.calvadex.mobile.model.cache.CachedData;

public final class InvalidateCacheCallback extends Lambda<Unit> implements Function1<Context, Unit> {

    @SuppressWarnings("unchecked")
    public InvalidateCacheCallback(List<? extends CachedData.DataType> dataTypes) {
        super(1);
        // The unchecked cast only narrows the wildcard type. The list is only read here.
        this.dataTypes = (List<CachedData.DataType>) dataTypes;
    }

    final List<CachedData.DataType> dataTypes;

    @Override
    public Unit invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // Types with no stored copy are skipped inside invalidateCache. An exception stops the
        // loop and leaves the later types untouched.
        for (CachedData.DataType dataType : dataTypes) {
            CacheServiceManager.invalidateCache(context, dataType);
        }

        return Unit.INSTANCE;
    }
}
