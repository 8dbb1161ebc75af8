package no.calvadex.mobile.favorites;

import android.content.Context;

import a.Unit;
import a.f.a.Function1;
import a.f.b.Intrinsics;
import a.f.b.Lambda;

import java.util.List;

import no.calvadex.mobile.model.cache.CachedData;

/**
 * Invalidates each data type in list order. An exception stops the remaining ones.
 */
public final class InvalidateCacheCallback extends Lambda implements Function1<Context, Unit> {

    @SuppressWarnings("unchecked")
    public InvalidateCacheCallback(List<? extends CachedData.DataType> dataTypes) {
        super(1);
        // The unchecked cast holds because the list is only read.
        this.dataTypes = (List<CachedData.DataType>) dataTypes;
    }

    final List<CachedData.DataType> dataTypes;

    @Override
    public Unit invoke(Context context) {
        Intrinsics.b(context, "context");

        for (CachedData.DataType dataType : dataTypes) {
            CacheServiceManager.invalidateCache(context, dataType);
        }

        return Unit.INSTANCE;
    }
}
