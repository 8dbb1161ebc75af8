/*
 * Records when a stop or zone was last picked, as database loader number 5. The picked value is
 * rebuilt from the argument bundle. A StopZone updates ruter_stops_history, keyed by stop id, and
 * a ZoneOnly updates ruter_zones_history, keyed by zone name. Each write stores the current time
 * in whole seconds and runs under the lock on BaseDao.class, the same lock the cache writers use.
 */
package no.calvadex.mobile.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.loader.app.LoaderManager;
import androidx.sqlite.db.SupportSQLiteDatabase;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.db.dao.BaseDao;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.StopZone;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.loader.DbLoaderCallbacks;
import no.calvadex.mobile.loader.ResultHandler;
import no.calvadex.mobile.util.Logger;

public final class StopUseLoaderCallbacks extends DbLoaderCallbacks {
    public StopUseLoaderCallbacks(Context context, LoaderManager manager, ResultHandler handler) {
        super(context, manager, 5, handler);
    }
    @Override
    public final Object loadInBackground(Bundle args) {
        // Passes on the Void result of writeUsageHistory, which is null on every path.
        return writeUsageHistory(args);
    }

    private final Void writeUsageHistory(Bundle args) {
        long start;

        PickedZoneStop zone = PickedZoneStop.fromBundle(args);
        // The StopZone test comes first, so a value that matched both types would be recorded only
        // as a stop.
        if (zone instanceof StopZone) {
            final Context dbContext = context;
            final StopZone stop = (StopZone)zone;
            synchronized (BaseDao.class) {
                start = SystemClock.elapsedRealtime();
                try {
                    SupportSQLiteDatabase db = AppDatabase.companion.getWritableDatabase(dbContext);
                    ContentValues values = new ContentValues();
                    values.put("stop_id", stop.stopId);
                    // Milliseconds are divided down to whole seconds: 1,700,000,123,456 ms is
                    // stored as 1,700,000,123.
                    values.put("last_used", (System.currentTimeMillis() / 1000L));
                    SqlUtils.Companion sqlUtils = SqlUtils.companion;
                    // The stop id is both a stored column and the argument for stop_id=?, so the
                    // row matched for an update is the one with this stop's id.
                    SqlUtils.Companion.insertOrUpdate(db, "ruter_stops_history", values, "stop_id=?", new String[]{stop.stopId});

                    // The elapsed time is logged only when Logger.debuggable is set, although the
                    // start time is always taken.
                    if (Logger.debuggable) {
                        Logger.logInfo("TicketsDao", stop.stopName + "-stop written to database in " + (SystemClock.elapsedRealtime() - start) + "ms");
                    }
                } catch (Exception e) {
                    // Any failure, including opening the writable database, is wrapped with code
                    // 5014.
                    throw new CodeException(e, 5014);
                }
            }
        } else if (zone instanceof ZoneOnly) {
            final Context dbContext = context;
            ZoneOnly zoneOnly = (ZoneOnly)zone;
            synchronized (BaseDao.class) {
                start = SystemClock.elapsedRealtime();
                try {
                    SupportSQLiteDatabase db = AppDatabase.companion.getWritableDatabase(dbContext);
                    ContentValues values = new ContentValues();

                    values.put("last_used", (System.currentTimeMillis() / 1000L));
                    values.put("zone_name", zoneOnly.zoneName);
                    SqlUtils.Companion sqlUtils = SqlUtils.companion;
                    // The zone name is both a stored column and the argument for zone_name=?,
                    // which matches the row that the update targets.
                    SqlUtils.Companion.insertOrUpdate(db, "ruter_zones_history", values, "zone_name=?", new String[]{zoneOnly.zoneName});

                    if (Logger.debuggable) {
                        Logger.logInfo("TicketsDao", "Use of zone " + zoneOnly.zoneName + " written to history database in " + (SystemClock.elapsedRealtime() - start) + "ms");
                    }
                } catch (Exception e) {
                    throw new CodeException(e, 5014);
                }
            }
        }
        // A bundle that holds neither type reaches this point without touching the database.
        return null;
    }
}
