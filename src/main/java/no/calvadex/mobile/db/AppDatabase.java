/*
 * Keeps one process-wide Room database, plus cached readable and writable SQLite handles, in
 * volatile static fields that the nested Companion fills lazily. Companion.getDatabase builds the
 * Room instance on first use under a lock, attaching DbMigrations and a DatabaseCallback, and
 * refuses to run on the main thread. getReadableDatabase and getWritableDatabase take handles from
 * that instance's open helper and cache them until a cached one is found closed. The outer class's
 * static methods forward to the one shared companion, so every entry point reaches the same state
 * and lock.
 */
package no.calvadex.mobile.db;

import android.content.Context;
import android.os.Looper;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Arrays;

import no.calvadex.mobile.db.ticket.FavoriteItemDao;
import no.calvadex.mobile.db.ticket.PickupCodeDao;
import no.calvadex.mobile.db.ticket.RealtimeFavoriteDao;
import no.calvadex.mobile.db.ticket.TicketDao;
import no.calvadex.mobile.util.Logger;

public abstract class AppDatabase extends RoomDatabase {
  /**
   * The one Companion every static forwarder uses; synchronizing on it guards creation of the
   * instance and of both handles.
   */
  public static final AppDatabase.Companion companion = new AppDatabase.Companion();
  /** Lets Java callers write AppDatabase.Companion.x(...) as for a Kotlin companion. */
  public static final AppDatabase.Companion Companion = companion;
  private static final String TAG = AppDatabase.class.getName();
  /**
   * Volatile, as are the two handle fields, so the unlocked first read in the Companion's
   * double-checked creation sees a value fully published by another thread.
   */
  private static volatile AppDatabase instance;
  private static volatile SupportSQLiteDatabase readableDatabase;
  private static volatile SupportSQLiteDatabase writableDatabase;

  public static final void setInstance(AppDatabase instance) {
    AppDatabase.instance = instance;
  }

  public static final void setReadableDatabase(SupportSQLiteDatabase readableDatabase) {
    AppDatabase.readableDatabase = readableDatabase;
  }

  public static final void setWritableDatabase(SupportSQLiteDatabase writableDatabase) {
    AppDatabase.writableDatabase = writableDatabase;
  }

  public static final AppDatabase getInstance() {
    return instance;
  }

  public static final SupportSQLiteDatabase getReadableDatabase() {
    return readableDatabase;
  }

  public static final SupportSQLiteDatabase getWritableDatabase() {
    return writableDatabase;
  }

  /** For Kotlin callers, which reach the companion's methods on the class itself. */
  public static AppDatabase getInstance(Context context, MigrationCallback migrationCallback) {
    return companion.getDatabase(context, migrationCallback);
  }

  public static SupportSQLiteDatabase getWritableDatabase(Context context) {
    return companion.getWritableDatabase(context);
  }

  public static void prepareReadable(Context context, MigrationCallback migrationCallback) {
    companion.prepareReadable(context, migrationCallback);
  }

  public static final String getTAG() {
    return TAG;
  }

  /**
   * Abstract DAO accessors, implemented by the class that Room's builder produces for this
   * database.
   */
  public abstract TicketDao productDao();

  public abstract PickupCodeDao ticketDao();

  public abstract FavoriteItemDao purchaseDao();

  public abstract RealtimeFavoriteDao favoriteDao();

  public static final class Companion {
    /** Set by registerMigrationCallback; used when the instance is built without a callback. */
    private MigrationCallback registeredCallback;

    private Companion() {
    }

    public Companion(byte b) {
      this();
    }

    /**
     * Returns the single Room instance, building it on the first call. The main-thread check comes
     * before the null check, so it throws on the main thread even when the instance already
     * exists.
     */
    public final no.calvadex.mobile.db.AppDatabase getDatabase(Context context, MigrationCallback migrationCallback) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long periods of time.");
      } else {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops a thread that waited on the lock from building a second instance.
        if (no.calvadex.mobile.db.AppDatabase.getInstance() == null) {
          synchronized (this) {
            if (no.calvadex.mobile.db.AppDatabase.getInstance() == null) {
              long sTime = System.currentTimeMillis();
              // An explicit callback wins over the registered one, and either may be null. It
              // takes effect only on this first build, so callbacks passed on later calls are
              // ignored.
              final DbMigrations migrations = new DbMigrations(context, migrationCallback != null ? migrationCallback : registeredCallback);
              RoomDatabase.Builder<no.calvadex.mobile.db.AppDatabase> builder =
                  Room.databaseBuilder(context.getApplicationContext(), no.calvadex.mobile.db.AppDatabase.class, "RuterDB");
              // Arrays.copyOf hands the builder a new array holding the same migrations, not the
              // DbMigrations field itself.
              BaseMigration[] migrationList = migrations.migrations;
              no.calvadex.mobile.db.AppDatabase.setInstance((no.calvadex.mobile.db.AppDatabase) builder
                  .addMigrations(Arrays.copyOf(migrationList, migrationList.length))
                  .addCallback(new DatabaseCallback(context))
                  .build());
              final long eTime = System.currentTimeMillis() - sTime;
              Logger.logInfo(no.calvadex.mobile.db.AppDatabase.getTAG(), "Database initialized in " + eTime + " ms");
            }
          }
        }

        no.calvadex.mobile.db.AppDatabase db = no.calvadex.mobile.db.AppDatabase.getInstance();
        if (db == null) {
          throw new IllegalStateException();
        } else {
          return db;
        }
      }
    }

    /**
     * Returns the cached readable handle, making one from the Room instance's open helper when
     * none is cached or the cached one reports closed. On the fast path getDatabase is not called,
     * so the main-thread check runs only when a handle has to be made.
     */
    public final SupportSQLiteDatabase getReadableDatabase(Context context, MigrationCallback migrationCallback) {
      SupportSQLiteDatabase current = no.calvadex.mobile.db.AppDatabase.getReadableDatabase();
      // (Re)create the cached handle when it is missing or no longer open
      if (current == null || !current.isOpen()) {
        synchronized (this) {
          // Re-read under the lock so a thread that waited does not replace a handle another
          // thread has just made.
          current = no.calvadex.mobile.db.AppDatabase.getReadableDatabase();
          if (current == null || !current.isOpen()) {
            Logger.logInfo(no.calvadex.mobile.db.AppDatabase.getTAG(), "Creating readable database");
            no.calvadex.mobile.db.AppDatabase.setReadableDatabase(getDatabase(context, migrationCallback).getOpenHelper().getReadableDatabase());
          }
        }
      }

      SupportSQLiteDatabase db = no.calvadex.mobile.db.AppDatabase.getReadableDatabase();
      if (db == null) {
        throw new IllegalStateException();
      } else {
        return db;
      }
    }

    public final SupportSQLiteDatabase getWritableDatabase(Context context) {
      SupportSQLiteDatabase current = no.calvadex.mobile.db.AppDatabase.getWritableDatabase();
      // (Re)create the cached handle when it is missing or no longer open
      if (current == null || !current.isOpen()) {
        synchronized (this) {
          current = no.calvadex.mobile.db.AppDatabase.getWritableDatabase();
          if (current == null || !current.isOpen()) {
            Logger.logInfo(no.calvadex.mobile.db.AppDatabase.getTAG(), "Creating writable database");
            // No callback is passed, so if this call is the first build, only a callback set
            // through registerMigrationCallback reaches the migrations.
            no.calvadex.mobile.db.AppDatabase.setWritableDatabase(getDatabase(context, null).getOpenHelper().getWritableDatabase());
          }
        }
      }

      SupportSQLiteDatabase db = no.calvadex.mobile.db.AppDatabase.getWritableDatabase();
      if (db == null) {
        throw new IllegalStateException();
      } else {
        return db;
      }
    }

    /**
     * Opens the readable handle ahead of use, building the database if needed, and drops the
     * result; the callback matters only if this triggers the first build.
     */
    public final void prepareReadable(Context context, MigrationCallback migrationCallback) {
      getReadableDatabase(context, migrationCallback);
    }

    public final no.calvadex.mobile.db.AppDatabase getDatabaseWithDefaults(Context context) {
      return getDatabase(context, null);
    }

    public final SupportSQLiteDatabase getReadableDatabaseWithDefaults(Context context) {
      return getReadableDatabase(context, null);
    }

    public final AppDatabase getInstance(Context context, MigrationCallback migrationCallback) {
      return getDatabase(context, migrationCallback);
    }

    /** The writable handle, for callers that write in their own transaction. */
    public final SupportSQLiteDatabase getInstance(Context context) {
      return getWritableDatabase(context);
    }

    /**
     * Returns the writable SQLite handle, not the Room instance.
     */
    public final SupportSQLiteDatabase getDatabase(Context context) {
      return getWritableDatabase(context);
    }

    public final SupportSQLiteDatabase getReadableDatabase(Context context) {
      return getReadableDatabase(context, null);
    }

    public final SupportSQLiteDatabase openDatabase(Context context, MigrationCallback migrationCallback) {
      return getReadableDatabase(context, migrationCallback);
    }

    /** The callback reaches the migrations only if it is registered before the instance is built. */
    public final void registerMigrationCallback(Context context, MigrationCallback migrationCallback) {
      registeredCallback = migrationCallback;
    }
  }
}
