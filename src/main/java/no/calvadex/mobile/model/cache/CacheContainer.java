/*
 * Keeps cached data in one lazily created in-memory LruCache keyed by data type, so each type
 * holds at most one entry. The cache has a maximum size of four and LruCache counts each entry as
 * one by default, so adding a fifth type evicts the least recently used one.
 */
package no.calvadex.mobile.model.cache;

import android.util.LruCache;

import no.calvadex.mobile.model.cache.CachedData.DataType;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.util.Logger;

/**
 * In-memory cache container for cached data
 */
public final class CacheContainer {
    /**
     * The volatile field is read without locking first; only when it is null does the method take
     * the lock and check again, so concurrent first calls build a single cache.
     */
    private static LruCache<DataType, CachedData> getCache() {
        if (CacheContainer.cache != null) {
            return CacheContainer.cache;
        } else {
            synchronized (CacheServiceManager.class) {
                if (CacheContainer.cache == null) CacheContainer.cache = new LruCache<>(4);
                return CacheContainer.cache;
            }
        }
    }
    public static  CachedData get2(final DataType dataType) {
        CachedData loaded = getCache().get(dataType);
        Logger.logInfo(TAG, "" + dataType + (loaded == null ? " not" : "") + " found in mem cache");
        return loaded;
    }
    public static  void put2(final DataType dataType, final CachedData data) {
        // LruCache rejects null values, so null data is ignored here instead of throwing.
        if (data == null) {
           return;
        }
        getCache().put(dataType, data);
        Logger.logInfo(TAG, "" + dataType + " added to mem cache");
    }
    public static  void remove2(final DataType dataType) {
        getCache().remove(dataType);
    }
    public static  void evictAll2() {
        getCache().evictAll();
        Logger.logInfo(TAG, "mem cache evicted");
    }

    private static volatile LruCache<DataType, CachedData> cache;

    private static final String TAG = "CacheContainer";
}
