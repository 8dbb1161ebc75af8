/*
 * Room callback that AppDatabase attaches to its builder. When the database is first created it
 * adds fifteen tables with raw SQL. On every open it makes sure the stbl key-value table holds a
 * device identifier, written through SqlUtils.insertRow as the AesCipher-encrypted form of a
 * random UUID.
 */
package no.calvadex.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.UUID;

import no.calvadex.mobile.util.AesCipher;
import no.calvadex.mobile.util.Logger;

public final class DatabaseCallback extends RoomDatabase.Callback {
  final Context context;

  /**
   * Package-private; AppDatabase.Companion makes one for each build and passes it the context it
   * was given.
   */
  DatabaseCallback(Context context) {
    super();
    this.context = context;
  }

  /**
   * Room calls this only when the database file is first created; IF NOT EXISTS on every statement
   * keeps a repeated run from failing on a table that already exists.
   */
  @Override
  public final void onCreate(SupportSQLiteDatabase db) {
    // elapsedRealtime is monotonic, so the logged duration is not skewed by wall-clock changes.
    long sTime = SystemClock.elapsedRealtime();
    db.execSQL("CREATE TABLE IF NOT EXISTS ruter_stops (_id INTEGER PRIMARY KEY AUTOINCREMENT, stop_id TEXT KEY NOT NULL, stop_name TEXT, stop_name_uppercase TEXT, county_name TEXT, zone_name TEXT)");
    // UNIQUE on stop_id allows one history row per stop, so inserting the same stop again raises a
    // constraint error instead of adding a row; zone history does the same on zone_name.
    db.execSQL("CREATE TABLE IF NOT EXISTS ruter_stops_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, stop_id TEXT KEY NOT NULL UNIQUE, last_used TIMESTAMP KEY)");
    db.execSQL("CREATE TABLE IF NOT EXISTS ruter_stops_nearby (_id INTEGER PRIMARY KEY AUTOINCREMENT, stop_id TEXT KEY NOT NULL, order_id INTEGER KEY, time_of_fix TIMESTAMP)");
    db.execSQL("CREATE TABLE IF NOT EXISTS ruter_zones (_id INTEGER PRIMARY KEY AUTOINCREMENT, sort_key INTEGER, zone_name TEXT, zone_name_uppercase TEXT)");
    db.execSQL("CREATE TABLE IF NOT EXISTS ruter_zones_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, zone_name TEXT KEY NOT NULL UNIQUE, last_used TIMESTAMP KEY)");
    db.execSQL("CREATE TABLE IF NOT EXISTS payment_ref (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, text TEXT, custom_name TEXT, expiration TIMESTAMP KEY, ref_enc TEXT KEY, last_used TIMESTAMP)");
    db.execSQL("CREATE TABLE IF NOT EXISTS auto_renews (_id INTEGER PRIMARY KEY AUTOINCREMENT, auto_renew_id INTEGER KEY NOT NULL UNIQUE, payment_ref_enc TEXT)");
    // cache and stbl are keyed by a text primary key rather than an AUTOINCREMENT _id, so each key
    // holds at most one row.
    db.execSQL("CREATE TABLE IF NOT EXISTS cache (type_key TEXT PRIMARY KEY, expiration TIMESTAMP, version TEXT, language TEXT, string TEXT)");
    db.execSQL("CREATE TABLE IF NOT EXISTS stbl (key TEXT PRIMARY KEY, value TEXT)");
    db.execSQL("CREATE TABLE IF NOT EXISTS product_templates (_id INTEGER PRIMARY KEY AUTOINCREMENT, pt_id INTEGER, name TEXT, product_owner_id INTEGER, all_zones_text TEXT, valid_ticket_desc TEXT, confirm_text TEXT, zone_type TEXT, purchase INTEGER, auto_renew INTEGER, allow_pickup_code INTEGER, change_start_date INTEGER, cancel_ticket INTEGER, quick_purchase INTEGER, send_receipt INTEGER, nr_zones_valid_all INTEGER, max_total_passanger INTEGER, max_days_start_date INTEGER, min_allow_repurchase INTEGER, product_desc TEXT, min_count_discount INTEGER, valid_periods_for_purchase TEXT, valid_minutes_per_zone TEXT, allow_change_zones INTEGER, allow_set_expiration_date INTEGER, deactivated_date INTEGER)");
    db.execSQL("CREATE TABLE IF NOT EXISTS products (_id INTEGER PRIMARY KEY AUTOINCREMENT, product_id INTEGER, pt_id INTEGER, profile_text_id INTEGER, include_for_discount INTEGER)");
    db.execSQL("CREATE TABLE IF NOT EXISTS prices (_id INTEGER PRIMARY KEY AUTOINCREMENT, product_id INTEGER, nr_zones INTEGER, price_cent INTEGER, discount_price_cent INTEGER)");
    db.execSQL("CREATE TABLE IF NOT EXISTS profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, desc TEXT)");
    db.execSQL("CREATE TABLE IF NOT EXISTS profile_texts (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_text_id INTEGER, singular TEXT, plural TEXT)");
    db.execSQL("CREATE TABLE IF NOT EXISTS product_owners (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id INTEGER, name TEXT, terms_of_use TEXT)");
    long eTime = SystemClock.elapsedRealtime() - sTime;
    Logger.logInfo(TableNames.getTAG(), "All tables created in " + eTime + "ms");
  }

  /**
   * Runs on every open, after onCreate on the very first one, which is what makes stbl exist for
   * the query below.
   */
  @Override
  public final void onOpen(SupportSQLiteDatabase db) {
    // Store an encrypted device identifier the first time the database is opened without one
    Cursor query = db.query("SELECT value FROM stbl WHERE key = 'phoneIdentifier'");
    // Only the row count is needed, so the cursor is closed before any insert.
    int count = query.getCount();
    query.close();
    // With no row (count 0) a new identifier is stored; on later opens the count is 1 and the
    // stored value is left alone.
    if (count <= 0) {
      ContentValues whereClause = new ContentValues(1);
      whereClause.put("key", "phoneIdentifier");
      whereClause.put("value", AesCipher.Companion.encrypt(UUID.randomUUID().toString()));
      SqlUtils.Companion.insertRow(db, "stbl", whereClause);
    }

  }
}
