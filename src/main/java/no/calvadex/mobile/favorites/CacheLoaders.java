/*
 * Supplies the zone and stop caches: getZones and getStops ask CacheServiceManager for a cache
 * entry of the matching data type under the normal-updated fetch policy, and pass a StreamParser
 * that turns a response stream into table rows. Each parser deletes and rewrites its whole table
 * inside one transaction while holding the lock on BaseDao.class. Stops are read token by token
 * with a JsonReader and inserted as they are read. Zones are read fully into a string, parsed into
 * a list and then inserted with their list index as the sort key.
 */
package no.calvadex.mobile.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.util.JsonReader;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.api.JsonStringList;
import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.db.dao.BaseDao;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.products.StreamParser;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.util.JsonUtils;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

public class CacheLoaders {
    /**
     * The ZonesLoader built here is the parser that fills ruter_zones for this cache entry.
     */
    public static Holder<CachedData> getZones(Context context) {
        Holder<CachedData> zones = CacheServiceManager.getCache(context,
            new CacheKey(CachedData.DataType.ZONES, CacheServiceManager.FetchPolicy.NORMAL_UPDATED),
            new ZonesLoader(context, (byte)0));
        return zones;
    }

    /**
     * Same pattern as getZones, with StopsLoader filling ruter_stops.
     */
    public static Holder<CachedData> getStops(Context context) {
        Holder<CachedData> result = CacheServiceManager.getCache(context,
            new CacheKey(CachedData.DataType.STOPS, CacheServiceManager.FetchPolicy.NORMAL_UPDATED),
            new StopsLoader(context, (byte)0));
        return result;
    }

    final static class StopsLoader extends BaseDao implements StreamParser {
        /**
         * The byte argument is ignored; this constructor only forwards to the private one that
         * stores the context.
         */
        StopsLoader(Context context, byte marker) {
            this(context);
        }

        private final Context context;

        private StopsLoader(Context context) {
            this.context = context;
        }

        @Override
        public final void parseStream(InputStream stream) {
            try {
                // The stream is buffered in 8192-byte chunks and decoded as UTF-8, and the
                // JsonReader walks it token by token, so the full stop list is never held as one
                // string.
                JsonReader reader = new JsonReader(new InputStreamReader(new BufferedInputStream(stream, 8192), "UTF-8"));
                try {
                    writeStops(reader);
                } catch (Exception e) {
                    // AppException instances pass through unchanged; any other failure keeps its
                    // cause inside a CodeException with code 5013.
                    if (e instanceof AppException) {
                        throw (AppException)e;
                    }
                    CodeException ce = new CodeException(e, 5013);
                    throw ce;
                } finally {
                    // Closing the JsonReader also closes the wrapped readers and the stream. A
                    // failure while closing is ignored so it cannot replace an exception that is
                    // already propagating.
                    try {
                        reader.close();
                    } catch (IOException ignored) { }
                }
            } catch (Throwable t) {
                // Rethrows whatever was caught without parseStream having to declare it. This
                // includes the checked UnsupportedEncodingException that the InputStreamReader
                // constructor declares.
                throw sneakyThrow(t);
            }
        }

        private void writeStops(JsonReader reader) {
            // The history writers in StopUseLoaderCallbacks lock on the same BaseDao.class
            // monitor, so this delete-and-reinsert never interleaves with them.
            synchronized (BaseDao.class) {
                SupportSQLiteDatabase writable = null;
                SupportSQLiteStatement statement = null;
                try {
                    writable = AppDatabase.companion.getWritableDatabase(context);
                    writable.beginTransaction();
                    SqlUtils.Companion sqlUtils = SqlUtils.companion;
                    // The delete runs inside the transaction, so a failed import rolls back to the
                    // old stop rows instead of leaving the table empty.
                    SqlUtils.Companion.execSql(writable, "DELETE FROM ruter_stops");
                    reader.beginObject();
                    // The payload must be an object whose first field is NrOfStops. Its count is
                    // read and discarded, and the next field name is skipped without any check;
                    // that field's value must be the array of stops.
                    String name = reader.nextName();
                    if (!name.equals("NrOfStops")) {
                        throw new IllegalArgumentException("Expected field: NrOfStops");
                    }
                    reader.nextInt();
                    reader.nextName();
                    reader.beginArray();
                    // One compiled statement is reused for every row, with all five values bound
                    // again each time.
                    statement = writable.compileStatement("INSERT INTO ruter_stops (stop_id, stop_name, stop_name_uppercase, county_name, zone_name) VALUES (?,?,?,?,?)");
                    while (reader.hasNext()) {
                        // Fields that are missing default to empty strings, so a stop object
                        // without Zn still inserts a row with an empty zone name.
                        String stopId = "";
                        String stopName = "";
                        String zoneName = "";
                        String countyName = "";

                        reader.beginObject();
                        while (reader.hasNext()) {
                            String fieldName = reader.nextName();
                            // The value is consumed before the name is checked, so fields the
                            // switch ignores are still read past and the reader stays in step.
                            String fieldValue = JsonUtils.readString(reader);

                            // Sid, Sn, Zn and Mn fill the stop id, stop name, zone name and county
                            // name. Any other name falls through and its value is discarded.
                            switch (fieldName){
                                case "Sid":
                                    stopId = fieldValue;
                                    break;
                                case "Sn":
                                    stopName = fieldValue;
                                    break;
                                case "Zn":
                                    zoneName = fieldValue;
                                    break;
                                case "Mn":
                                    countyName = fieldValue;
                                    break;
                            }
                        }
                        reader.endObject();
                        statement.bindString(1, stopId);
                        statement.bindString(2, stopName);
                        // The uppercase copy depends on Locales.getSafeLocale().
                        statement.bindString(3, stopName.toUpperCase(Locales.getSafeLocale()));
                        statement.bindString(4, countyName);
                        statement.bindString(5, zoneName);
                        // Each stop object becomes one row as soon as its closing brace has been
                        // read.
                        statement.executeInsert();
                    }

                    // Closing and nulling the statement here keeps the finally block from closing
                    // it a second time.
                    statement.close();
                    statement = null;
                    // endArray runs before the transaction is marked successful, so a malformed
                    // end of the array still rolls back every inserted row.
                    reader.endArray();
                    writable.setTransactionSuccessful();
                } catch (Exception e) {
                    Exception ex = e;
                    if (e instanceof AppException) {
                        throw (AppException)e;
                    }
                    CodeException ce = new CodeException(ex, 5014);
                    throw ce;
                } finally {
                    // The statement is still non-null here only when a failure happened before the
                    // normal close.
                    if (statement != null) {
                        try {
                            statement.close();
                        } catch (IOException ignored) { }
                    }
                    if (writable != null) {
                        // endTransaction commits only if setTransactionSuccessful was reached.
                        // Otherwise the delete and every insert are rolled back.
                        writable.endTransaction();
                    }
                }
            }
        }

        // Rethrows any throwable without declaring checked exceptions
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The unchecked cast lets the compiler accept throwing a plain Throwable. At run time
            // the original object is thrown unchanged, and the RuntimeException return type only
            // lets callers write throw sneakyThrow(t).
            throw (T) thrown;
        }
    }

    final static class ZonesLoader extends BaseDao implements StreamParser {
        /**
         * The byte argument is ignored here too.
         */
        ZonesLoader(Context context, byte marker) {
            this(context);
        }

        private final Context context;

        private ZonesLoader(Context context) {
            this.context = context;
        }

        @Override
        public final void parseStream(InputStream stream) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8192);
                StringBuilder builder = new StringBuilder();
                // readLine strips line terminators, so the lines are joined with no separator and
                // the parser receives the body as one line.
                for (String tempLine = reader.readLine(); tempLine != null; tempLine = reader.readLine()) {
                    builder.append(tempLine);
                }
                List<ZoneOnly> zones = new ArrayList<>();
                try {
                    // parseStrings fills the zone list from the text. Any failure there becomes an
                    // EndpointException with code 5013 that carries the ZONES endpoint.
                    JsonStringList.parseStrings(builder.toString(), zones);
                } catch (Exception e) {
                    throw new EndpointException(e, 5013, CachedData.DataType.ZONES.endpoint);
                }

                // Writing starts only after parsing succeeded, so a bad payload leaves the
                // existing zone rows untouched.
                writeZones(zones);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        private void writeZones(List<ZoneOnly> zones) {
            synchronized (BaseDao.class) {
                // The start time is used only for the elapsed time in the log line below.
                long start = SystemClock.elapsedRealtime();
                SupportSQLiteDatabase writable = null;
                try {
                    writable = AppDatabase.companion.getWritableDatabase(context);
                    writable.beginTransaction();
                    SqlUtils.Companion sqlUtils = SqlUtils.companion;
                    // As with the stops, the delete is undone if any insert fails before the
                    // transaction is marked successful.
                    SqlUtils.Companion.execSql(writable, "DELETE FROM ruter_zones");
                    ContentValues values = new ContentValues();
                    int zonesSize = zones.size();
                    for (int i = 0; i < zonesSize; ++i) {
                        // One ContentValues object is cleared and reused for every row.
                        values.clear();
                        // sort_key keeps the list order: the first zone gets 0 and the third gets
                        // 2.
                        values.put("sort_key", i);
                        values.put("zone_name", zones.get(i).zoneName);
                        // The uppercase copy uses the same locale as the stop names.
                        values.put("zone_name_uppercase", zones.get(i).zoneName.toUpperCase(Locales.getSafeLocale()));
                        SqlUtils.Companion rowUtils = SqlUtils.companion;
                        SqlUtils.Companion.insertRow(writable, "ruter_zones", values);
                    }
                    writable.setTransactionSuccessful();
                    Logger.logInfo("ZW", zones.size() + " zones written to db in " + (SystemClock.elapsedRealtime() - start) + "ms");
                } catch (Exception e) {
                    // Every failure here is wrapped with code 5014, even an AppException;
                    // writeStops instead lets an AppException pass through.
                    throw new CodeException(e, 5014);
                } finally {
                    if (writable != null) {
                        writable.endTransaction();
                    }
                }
            }
        }

        // Rethrows any throwable without declaring checked exceptions
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
