package no.calvadex.mobile.favorites;

import android.content.Context;
import android.os.SystemClock;

import androidx.sqlite.db.SupportSQLiteDatabase;

import no.calvadex.mobile.api.CachedDataRequests;
import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.db.dao.BaseDao;
import no.calvadex.mobile.db.dao.CacheDao;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CacheContainer;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.products.ActionsData;
import no.calvadex.mobile.model.cache.products.ProductIconWriter;
import no.calvadex.mobile.model.cache.products.StreamParser;
import no.calvadex.mobile.util.Logger;

/**
 * Static cache access. Reads go from memory to the database to the server, and writes go to the
 * database and then to memory.
 */
public class CacheServiceManager {

    /**
     * Fetch policy enumeration.
     * Defines whether the cache is refreshed and whether an expired copy is accepted.
     */
    public enum FetchPolicy {
        FORCE_UPDATE,
        WITH_FALLBACK,
        ACCEPT_EXPIRED,

        ACCEPT_EXPIRED_FALLBACK_ON_LANGUAGE,
        ACCEPT_EXPIRED_IGNORE_LANGUAGE,

        NORMAL_UPDATED;


        public static final String className = FetchPolicy.class.getName();

        /**
         * True for the policies that accept an expired copy regardless of the language.
         *
         * @return
         */
        public boolean allowsExpiredFallback() {
            switch (this) {
                case ACCEPT_EXPIRED_FALLBACK_ON_LANGUAGE:
                case ACCEPT_EXPIRED_IGNORE_LANGUAGE:
                    return true;
            }
            return false;
        }

        /**
         * True for the policies that accept an expired copy.
         *
         * @return
         */
        public boolean allowsExpired() {
            switch (this) {
                case ACCEPT_EXPIRED:
                case ACCEPT_EXPIRED_FALLBACK_ON_LANGUAGE:
                case ACCEPT_EXPIRED_IGNORE_LANGUAGE:
                    return true;
            }
            return false;
        }

        public boolean isForceUpdate() {
            return this == FORCE_UPDATE;
        }
    }


    /**
     * Blocks instantiation. All members are static.
     */
    CacheServiceManager() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the cache of the requested data type, downloading it when it needs an update.
     * <p/>
     * For {@code WITH_FALLBACK} and {@code ACCEPT_EXPIRED_FALLBACK_ON_LANGUAGE} a failed read falls back
     * to the local copy, unless the failure has code 1009.
     *
     * @param context   Context used for preferences and database access
     * @param cacheKey  Request defining constraints
     * @param parser    Entity parser to use when updating encoding from server
     * @return          Current cache of type {@code dataType}
     */
    @SuppressWarnings("unchecked")
    public static <T> Holder<T> getCache(Context context, CacheKey cacheKey, StreamParser parser) {
        // The fallback read is not inside a try, so its failure reaches the caller.
        switch (cacheKey.scope) {
            case WITH_FALLBACK:
                try {
                    return (Holder<T>) getCacheInternal(context, cacheKey.dataType, FetchPolicy.NORMAL_UPDATED, parser);
                }
                catch (Exception e) {
                    if ( (e instanceof CodeException) && ((CodeException) e).code == 1009) {
                        throw e;
                    }
                    Logger.logException("CacheServiceManager", "Reading cache " + cacheKey.dataType.endpoint + " failed. Returning local copy", e);
                    return (Holder<T>) getCacheInternal(context, cacheKey.dataType, FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE, parser);
                }

            case ACCEPT_EXPIRED_FALLBACK_ON_LANGUAGE:
                try {
                    return (Holder<T>) getCacheInternal(context, cacheKey.dataType, FetchPolicy.ACCEPT_EXPIRED, parser);
                }
                catch (Exception e) {
                    if ( (e instanceof CodeException) && ((CodeException) e).code == 1009) {
                        throw e;
                    }
                    Logger.logException("CacheServiceManager", "Reading cache " + cacheKey.dataType.endpoint + " failed. Returning local copy", e);
                    return (Holder<T>) getCacheInternal(context, cacheKey.dataType, FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE, parser);
                }

            default:
                // Every other policy is used as-is, with no fallback.
                return (Holder<T>) getCacheInternal(context, cacheKey.dataType, cacheKey.scope, parser);
        }
    }

    /**
     * Reads the cache of type {@code dataType} from memory or the database and refreshes it
     * from the server when the fetch policy requires it.
     * Reading action data also loads the product icons.
     *
     * @param context       Context used for preferences and database access
     * @param dataType      Encoding type
     * @param fetchPolicy   Policy defining constraints
     * @param parser        Entity parser to use when updating encoding from server
     * @return              Cache holder with the cached data as value
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> Holder<T> getCacheInternal(Context context, CachedData.DataType dataType, FetchPolicy fetchPolicy, StreamParser parser) {
        // Stays null under FORCE_UPDATE, because both local reads are skipped.
        CachedData cached = null;

        // Read from container cache
        if (!fetchPolicy.isForceUpdate()) {
            cached = CacheContainer.get2(dataType);
        }

        // Read from db
        if (cached == null && !fetchPolicy.isForceUpdate()) {
            cached = CacheDao.readCache(context, dataType, fetchPolicy);
            // The database result goes into memory, so the next read skips the database.
            CacheContainer.put2(dataType, cached);
        }

        // Holds only the endpoint unless a fetch below replaces it.
        Holder networkStatus = new Holder<>((Object) null, dataType.endpoint);
        if (CachedData.needsRefresh(cached, fetchPolicy) || fetchPolicy.isForceUpdate()) {

            ClientInfo request = ClientInfo.create(context);

            // No previous
            if (cached == null) {
                // A new object gives the fetch something to fill. Under FORCE_UPDATE this always
                // runs.
                cached = CachedData.create(context, dataType);
            }

            networkStatus = CachedDataRequests.fetchCachedData(request, dataType, cached, parser);

            // cached is what gets persisted. If the write throws, memory keeps its previous state.
            CacheDao.writeCache(context, dataType, cached);
            CacheContainer.put2(dataType, cached);

            Logger.logInfo("CacheServiceManager", dataType + " read from server, written to db and added to cache");
        }

        // Requested Action data, need the icons
        if (cached instanceof ActionsData) {
            // Loads the icons with the same policy. The icon result and its network status are
            // discarded.
            getCacheInternal(context, CachedData.DataType.PRODUCT_ICONS, fetchPolicy, new ProductIconWriter(context));
        }

        return new Holder<>(networkStatus, (T) cached);
    }

    /**
     * Delete encoding
     *
     * Removes the cache of {@code dataType} from memory and from the database.
     *
     * @param context         Context used for preferences and database access
     * @param dataType             The data type to delete
     */
    public static void deleteCache(Context context, CachedData.DataType dataType) {
        // Runs before the database delete, so the memory copy is gone even when the delete fails.
        CacheContainer.remove2(dataType);

        // Serializes with other database work that locks BaseDao.class.
        synchronized (BaseDao.class) {
            long start = SystemClock.elapsedRealtime();

            try {

                SupportSQLiteDatabase db = AppDatabase.companion.getWritableDatabase(context);
                SqlUtils.Companion.deleteRows(db, "cache", "type_key=?", new String[] { dataType.shortName });

                Logger.logInfo("CacheDao", dataType + " deleted in " + (SystemClock.elapsedRealtime() - start) + "ms");

            }
            catch (Exception e) {
                // Any failure is wrapped with code 5014.
                throw new CodeException(e, 5014);

            }
        }
    }

    /**
     * Invalidates the {@code dataType}, causing the next {@code getCache} to refresh.
     *
     * @param context       Context used for preferences and database access
     * @param dataType      The data type to invalidate
     */
    public static void invalidateCache(Context context, CachedData.DataType dataType) {
        // Reads with the most lenient policy, so an expired copy or one in another language is
        // still found. With no stored copy, nothing changes.
        CachedData cached = CacheDao.readCache(context, dataType, FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE);

        if (cached != null) {
            // 0 is earlier than any real expiration time.
            cached.expiration = 0;

            CacheDao.writeCache(context, dataType, cached);
            // The memory copy is dropped so the next read goes to the database.
            CacheContainer.remove2(dataType);

            Logger.logInfo("CacheServiceManager", "Cache " + dataType + " invalidated");
        }
    }

}
