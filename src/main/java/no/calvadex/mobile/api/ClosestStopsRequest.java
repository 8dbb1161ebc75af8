/*
 * Replaces the ruter_stops_nearby table with the stops the server returns near a location fix, and
 * reports them through a StopsNearbyZone owned by the caller. parseJson deletes the old rows and
 * inserts one row per stop in response order, each stamped with the fix time. It then fills in the
 * stop ids and a shared zone name. ReturnCode 200 is neither an error nor parsed, so the table and
 * the zone object stay as they were.
 */
package no.calvadex.mobile.api;

import android.util.JsonReader;

import java.io.IOException;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.db.dao.BaseDao;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.LocationFix;
import no.calvadex.mobile.model.zone.StopsNearbyZone;
import no.calvadex.mobile.util.JsonUtils;

public final class ClosestStopsRequest extends JsonRestClient{
    public ClosestStopsRequest(ClientInfo clientInfo, final CharSequence opSignature, LocationFix locationFix, StopsNearbyZone stopsNearbyZone) {
        super(clientInfo, opSignature);
        this.locationFix = locationFix;
        this.stopsNearbyZone = stopsNearbyZone;
    }

    @Override
    protected final AppServerException createErrorForCode(int returnCode) {
        if (returnCode == 200) {
            return null;
        }
        return super.createErrorForCode(returnCode);
    }

    @Override
    protected final boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
        // A missing or non-numeric ReturnCode header makes parseInt throw.
        if (Integer.parseInt(headers.get("ReturnCode")) == 200) {
            return false;
        }
        return super.shouldParseBody(headers);
    }

    @Override
    protected final void parseJson(JsonReader reader) throws IOException {
        // Shares the BaseDao.class monitor with PickupStatusRestClient.parseJson, so their
        // database updates never overlap.
        synchronized (BaseDao.class) {
            androidx.sqlite.db.SupportSQLiteDatabase db = null;
            androidx.sqlite.db.SupportSQLiteStatement statement = null;
            try {
                db = AppDatabase.companion.getWritableDatabase(this.context);
                // The delete and the inserts form one transaction. endTransaction in finally rolls
                // all of it back unless setTransactionSuccessful was reached, so a failed parse
                // keeps the old rows.
                db.beginTransaction();
                SqlUtils.Companion.execSql(db, "DELETE FROM ruter_stops_nearby");
                reader.beginObject();
                if (!reader.nextName().equals("NrOfStops")) {
                    throw new IllegalArgumentException("Expected field: NrOfStops");
                }
                int nrOfStops = reader.nextInt();
                // Sized from NrOfStops. More array entries than that make the stopIds write throw,
                // which ends as CodeException 5014 after the rollback.
                String[] stopIds = new String[nrOfStops];
                // With no stops, stopsNearbyZone keeps its empty values and the delete is committed.
                if (nrOfStops == 0) {
                    db.setTransactionSuccessful();
                    return;
                }
                // The array field's name is not checked; whatever follows NrOfStops is read as the
                // stop array.
                reader.nextName();
                reader.beginArray();
                // The zone name is kept only when all nearby stops share it
                String zoneName = "";
                statement = db.compileStatement("INSERT INTO ruter_stops_nearby (stop_id, order_id, time_of_fix) VALUES (?,?,?)");
                int order = 1;
                while (reader.hasNext()) {
                    reader.beginObject();
                    String stopId = "";
                    String zone = "";
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        String value = JsonUtils.readString(reader);
                        int field = -1;
                        // The hash test only narrows the choice and equals decides, so Sid selects
                        // field 0, Zn selects field 1, and other names are read and dropped.
                        int hashCode = name.hashCode();
                        if (hashCode != 2900) {
                            if (hashCode == 83118 && name.equals("Sid")) {
                                field = 0;
                            }
                        } else if (name.equals("Zn")) {
                            field = 1;
                        }
                        if (field == 0) {
                            stopIds[order - 1] = value;
                            stopId = value;
                        } else if (field == 1) {
                            zone = value;
                        }
                    }
                    reader.endObject();
                    // Example: zones 1, 1, 2 leave zoneName at 1 after two stops and null after
                    // the third; once null it stays null because equals(null) is false.
                    if (order == 1) {
                        zoneName = zone;
                    } else if (!zone.equals(zoneName)) {
                        zoneName = null;
                    }
                    statement.bindString(1, stopId);
                    statement.bindLong(2, order);
                    statement.bindLong(3, this.locationFix.timeOfFix);
                    statement.executeInsert();
                    order++;
                }
                // Cleared after closing so the finally block does not close it a second time.
                statement.close();
                statement = null;
                this.stopsNearbyZone.zoneName = zoneName;
                this.stopsNearbyZone.stopIds = stopIds;
                reader.endArray();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // AppException instances pass through as they are; any other failure, such as a
                // JSON, SQL or index error, becomes CodeException 5014.
                if (e instanceof AppException) {
                    throw e;
                }
                throw new CodeException(e, 5014);
            } finally {
                if (statement != null) {
                    statement.close();
                }
                if (db != null) {
                    db.endTransaction();
                }
            }
        }
    }

    final LocationFix locationFix;
    final StopsNearbyZone stopsNearbyZone;
}
