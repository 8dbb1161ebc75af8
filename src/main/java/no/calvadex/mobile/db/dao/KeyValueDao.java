/*
 * Stores and reads single string values by key in the stbl table, passing each value through
 * AesCipher.Companion.encrypt on write and AesCipher.Companion.decrypt on read. Both methods hold
 * the BaseDao.class lock, the same lock TicketDao.TicketQueries.hasValidTicket takes, so none of
 * these calls overlap each other. Any exception inside is rethrown as a CodeException carrying
 * 5016.
 */
package no.calvadex.mobile.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.util.AesCipher;
import no.calvadex.mobile.util.Logger;

public final class KeyValueDao
{
    private static final String TAG = "SDao";

    /**
     * Returns the decrypted first column of the first row matching key, or null when no row
     * matches.
     */
    public static String getValue(final Context context, final String key)
    {
        String result = null;
        synchronized (BaseDao.class)
        {
            try
            {
                long start = SystemClock.elapsedRealtime();
                final androidx.sqlite.db.SupportSQLiteDatabase db = AppDatabase.Companion.getReadableDatabase(context);
                final Cursor c = SqlUtils.Companion.rawQuery(db, "SELECT value FROM stbl WHERE key = ?", key);
                if (c.moveToFirst())
                {
                    result = AesCipher.Companion.decrypt(c.getString(0));
                }
                c.close();
                // Timing is logged here only when Logger.debuggable is set, while putValue logs
                // its timing on every call.
                if (Logger.debuggable)
                {
                    Logger.logInfo(TAG, "stbl key read in " + (SystemClock.elapsedRealtime() - start) + "ms");
                }
            }
            catch (Exception e)
            {
                throw new CodeException(e, 5016);
            }
        }
        return result;
    }

    /**
     * The value is encrypted before it reaches SqlUtils.insertOrUpdate, which gets the key both as
     * a column value and as the argument of the key=? selection.
     */
    public static void putValue(final Context context, final String key, final String value)
    {
        synchronized (BaseDao.class)
        {
            long start = SystemClock.elapsedRealtime();
            try
            {
                final androidx.sqlite.db.SupportSQLiteDatabase db = AppDatabase.Companion.getWritableDatabase(context);
                final ContentValues values = new ContentValues(1);
                values.put("key", key);
                values.put("value", AesCipher.Companion.encrypt(value));
                SqlUtils.Companion.insertOrUpdate(db, "stbl", values, "key=?", new String[] { key });
                Logger.logInfo(TAG, "Key written to database in " + (SystemClock.elapsedRealtime() - start) + "ms");
            }
            catch (Exception e)
            {
                throw new CodeException(e, 5016);
            }
        }
    }
}
