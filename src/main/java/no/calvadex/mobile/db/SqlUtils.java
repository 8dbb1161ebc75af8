/*
 * Static helpers wrapping SupportSQLiteDatabase insert, query, update, exec and delete calls,
 * timing each with the monotonic clock and logging the SQL or values and the duration, several
 * only when Logger.debuggable is set. insertOrUpdate tries the insert first and falls back to
 * update on a constraint error, while updateOrInsert updates first and inserts when nothing
 * matched. Both return true only when a row was inserted.
 */
package no.calvadex.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.SystemClock;

import androidx.sqlite.db.SupportSQLiteDatabase;

import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.JoinKt;

public final class SqlUtils {
  public static final Companion companion = new Companion();
  private static final String TAG = SqlUtils.class.getName();

  public static final String getTAG() {
    return TAG;
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(byte b) {
      this();
    }

    /**
     * Returns what db.insert returns, the new row's ID, which updateOrInsert logs.
     */
    public static long insertRow(SupportSQLiteDatabase db, String table, ContentValues values) {
      return db.insert(table, 4, values);
    }

    /**
     * args fill the ? placeholders in order; the returned cursor is left open for the caller to
     * close.
     */
    public static Cursor rawQuery(SupportSQLiteDatabase db, String sql, String... args) {
      long sTime = SystemClock.elapsedRealtime();
      Cursor c = db.query(sql, args);
      long elapsed = SystemClock.elapsedRealtime() - sTime;
      // getCount runs only when debug logging is on and after elapsed is taken, so counting rows
      // is not in the logged time.
      if (Logger.debuggable) {
        Logger.logInfo(SqlUtils.getTAG(), "Raw query: " + sql + " in " + elapsed + "ms. Values: " + JoinKt.joinStrings(args) + ". Rows: " + c.getCount());
      }

      return c;
    }

    /**
     * Example: a values row whose unique key already exists makes the insert throw
     * SQLiteConstraintException. The same values then go to update with whereClause and whereArgs,
     * and false is returned whether or not any row matched. Other exceptions propagate.
     */
    public static boolean insertOrUpdate(SupportSQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
      long sTime = SystemClock.elapsedRealtime();
      boolean inserted;
      long eTime;
      try {
        db.insert(table, 2, values);
        eTime = SystemClock.elapsedRealtime() - sTime;
        if (Logger.debuggable) {
          Logger.logInfo(SqlUtils.getTAG(), "Inserting into " + table + ". Values: " + values + ". Done in " + eTime + "ms");
        }

        inserted = true;
      } catch (SQLiteConstraintException e) {
        // The row already exists, so update it instead
        db.update(table, 5, values, whereClause, whereArgs);
        eTime = SystemClock.elapsedRealtime() - sTime;
        Logger.logInfo(SqlUtils.getTAG(), "Update " + table + ". Values: " + values + ". Done in " + eTime + "ms");
        inserted = false;
      }

      return inserted;
    }

    /**
     * With rows > 0, say one matched row, it returns false and inserts nothing; with 0 rows it
     * inserts the values as a new row and returns true.
     */
    public static boolean updateOrInsert(SupportSQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
      long sTime = SystemClock.elapsedRealtime();
      int rows = db.update(table, 5, values, whereClause, whereArgs);
      if (rows > 0) {
        long eTime = SystemClock.elapsedRealtime() - sTime;
        Logger.logInfo(SqlUtils.getTAG(), rows + " rows updated in " + eTime + "ms");
        return false;
      } else {
        long iTime = insertRow(db, table, values);
        Logger.logInfo(SqlUtils.getTAG(), "Row inserted. Got row ID: " + iTime);
        return true;
      }
    }

    public static void execSql(SupportSQLiteDatabase db, String sql) {
      long sTime = SystemClock.elapsedRealtime();
      db.execSQL(sql);
      if (Logger.debuggable) {
        long eTime = SystemClock.elapsedRealtime() - sTime;
        Logger.logInfo(SqlUtils.getTAG(), "SQL: " + sql + " in " + eTime + "ms");
      }

    }

    /**
     * The log line, which joins whereArgs, is built only when debug logging is on.
     */
    public static int deleteRows(SupportSQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
      long sTime = SystemClock.elapsedRealtime();
      int rows = db.delete(table, whereClause, whereArgs);
      if (Logger.debuggable) {
        long eTime = SystemClock.elapsedRealtime() - sTime;
        Logger.logInfo(SqlUtils.getTAG(), rows + " rows deleted from table " + table + " in " + eTime + "ms, where " + whereClause + " with " + JoinKt.joinStrings(whereArgs));
      }

      return rows;
    }
  }
}
