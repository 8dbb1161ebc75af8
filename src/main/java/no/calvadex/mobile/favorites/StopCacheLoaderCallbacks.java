/*
 * Loads the cached stop list and a cursor over the stored stops as loader number 4. The cache step
 * runs first, and its parser can rewrite ruter_stops, so the search then reads the table as that
 * step left it. Both results are returned together in one CursorResult.
 */
package no.calvadex.mobile.favorites;

import android.database.Cursor;
import android.os.Bundle;

import no.calvadex.mobile.db.dao.StopSearchDao;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;
import no.calvadex.mobile.request.result.CursorResult;

public final class StopCacheLoaderCallbacks extends AbstractLoaderCallbacks<CursorResult<CachedData>> {
    /**
     * This provider supplies the context for the cache lookup and the search. It is kept apart
     * from the loader provider passed to the superclass.
     */
    final ContextManagerProvider provider;

    public StopCacheLoaderCallbacks(ContextManagerProvider loaderProvider, RequestCallback callback, ContextManagerProvider contextProvider) {
        super(loaderProvider, 4, callback);
        this.provider = contextProvider;
    }
    @Override
    public final Holder<CursorResult<CachedData>> loadInBackground(Bundle args) {
        Holder<CachedData> allStops = CacheLoaders.getStops(provider.getContext());
        Cursor stopCursor = StopSearchDao.searchStops(provider.getContext(),0L, null, (String[])null);
        // The Holder carries both the cache holder and a CursorResult that pairs the cursor with
        // the cached value.
        return new Holder<>(allStops,  new CursorResult(stopCursor, allStops.value));
    }
}
