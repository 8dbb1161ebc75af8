package no.calvadex.mobile.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;
import no.calvadex.mobile.util.Logger;

/**
 * The persistent copy of cached server data: one row of table cache per data type (type_key is
 * the type's short name) with its expiration (epoch ms), version, language and, for JSON types,
 * the body. Types whose data lives in their own tables (products, stops, zones, icons) store only
 * the row's metadata here.
 */
public final class CacheDao
{
    private static final String TAG = "CacheDao";

    private CacheDao()
    {
    }

    /**
     * The stored copy, or null when there is none. A copy in another language than the current one
     * counts as none, unless the policy accepts any language. Expiry is left to the caller
     * (CachedData.needsRefresh), so an expired copy is returned with its version.
     */
    public static CachedData readCache(final Context context, final CachedData.DataType dataType, final FetchPolicy fetchPolicy)
    {
        synchronized (BaseDao.class)
        {
            try
            {
                long start = SystemClock.elapsedRealtime();
                final androidx.sqlite.db.SupportSQLiteDatabase db = AppDatabase.Companion.getReadableDatabase(context);
                final Cursor c = SqlUtils.Companion.rawQuery(db, "SELECT expiration, version, language, string FROM cache WHERE type_key = ?", dataType.shortName);
                CachedData cached = null;
                try
                {
                    if (c.moveToFirst())
                    {
                        cached = CachedData.create(context, dataType);
                        cached.expiration = c.getLong(0);
                        cached.version = c.getString(1);
                        cached.language = c.getString(2);
                        if (cached instanceof JsonCachedData && !c.isNull(3))
                        {
                            ((JsonCachedData) cached).setJson(c.getString(3));
                        }
                    }
                }
                finally
                {
                    c.close();
                }
                if (cached != null && !fetchPolicy.allowsExpiredFallback() && !cached.matchesLanguage())
                {
                    Logger.logInfo(TAG, dataType + " in db has language " + cached.language + "; not used");
                    cached = null;
                }
                Logger.logInfo(TAG, dataType + (cached == null ? " not" : "") + " read from db in " + (SystemClock.elapsedRealtime() - start) + "ms");
                return cached;
            }
            catch (RuntimeException e)
            {
                throw new CodeException(e, 5014);
            }
        }
    }

    /** Replaces the stored copy of the type with the given one. */
    public static void writeCache(final Context context, final CachedData.DataType dataType, final CachedData cached)
    {
        synchronized (BaseDao.class)
        {
            try
            {
                long start = SystemClock.elapsedRealtime();
                final androidx.sqlite.db.SupportSQLiteDatabase db = AppDatabase.Companion.getWritableDatabase(context);
                final ContentValues values = new ContentValues(5);
                values.put("type_key", dataType.shortName);
                values.put("expiration", cached.expiration);
                values.put("version", cached.version);
                values.put("language", cached.language);
                values.put("string", cached instanceof JsonCachedData ? ((JsonCachedData) cached).json : null);
                SqlUtils.Companion.insertOrUpdate(db, "cache", values, "type_key=?", new String[] { dataType.shortName });
                Logger.logInfo(TAG, dataType + " written to db in " + (SystemClock.elapsedRealtime() - start) + "ms");
            }
            catch (RuntimeException e)
            {
                throw new CodeException(e, 5014);
            }
        }
    }
}
