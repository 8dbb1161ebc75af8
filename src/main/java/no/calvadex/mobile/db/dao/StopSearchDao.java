package no.calvadex.mobile.db.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.model.zone.ZoneOnly;

/**
 * Stop and zone search over the cache tables ruter_stops and ruter_zones (written by
 * CacheLoaders), joined with their history and nearby tables. Rows carry last_used (0 when never
 * used) and time_of_fix (null unless the row was detected at the given fix). Nearby rows come
 * first, then recently used ones, then the rest by name or sort key.
 */
public final class StopSearchDao {

    private StopSearchDao() {
    }

    /**
     * @param timeOfFix the fix whose nearby stops are marked, 0 for none
     * @param filter    start of a word of the stop name, null or empty for all
     * @param stopIds   only these stops, or null for all
     */
    public static Cursor searchStops(Context context, long timeOfFix, CharSequence filter, String[] stopIds) {
        final List<Object> args = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("SELECT s._id AS _id, s.stop_id AS stop_id, s.stop_name AS stop_name,"
                + " s.county_name AS county_name, s.zone_name AS zone_name, IFNULL(h.last_used, 0) AS last_used,"
                + " n.time_of_fix AS time_of_fix FROM ruter_stops s"
                + " LEFT JOIN ruter_stops_history h ON h.stop_id = s.stop_id"
                + " LEFT JOIN ruter_stops_nearby n ON n.stop_id = s.stop_id AND n.time_of_fix = ?"
                + " WHERE 1=1");
        args.add(timeOfFix);
        appendNameFilter(sql, args, "s.stop_name_uppercase", filter);
        if (stopIds != null) {
            sql.append(" AND s.stop_id IN (");
            for (int i = 0; i < stopIds.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                args.add(stopIds[i]);
            }
            sql.append(")");
        }
        sql.append(" ORDER BY n.time_of_fix IS NULL, n.order_id, last_used DESC, s.stop_name");
        return query(context, sql, args);
    }

    /**
     * @param zones only these zones (ZoneOnly items), or null for all
     */
    public static Cursor searchZones(Context context, long timeOfFix, CharSequence filter, List<?> zones) {
        final List<Object> args = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("SELECT z._id AS _id, z.zone_name AS zone_name, z.sort_key AS sort_key,"
                + " IFNULL(h.last_used, 0) AS last_used,"
                + " (SELECT MAX(n.time_of_fix) FROM ruter_stops_nearby n JOIN ruter_stops s ON s.stop_id = n.stop_id"
                + " WHERE s.zone_name = z.zone_name AND n.time_of_fix = ?) AS time_of_fix"
                + " FROM ruter_zones z LEFT JOIN ruter_zones_history h ON h.zone_name = z.zone_name WHERE 1=1");
        args.add(timeOfFix);
        appendNameFilter(sql, args, "z.zone_name_uppercase", filter);
        if (zones != null) {
            sql.append(" AND z.zone_name IN (");
            for (int i = 0; i < zones.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
                args.add(((ZoneOnly) zones.get(i)).zoneName);
            }
            sql.append(")");
        }
        sql.append(" ORDER BY time_of_fix IS NULL, last_used DESC, z.sort_key, z.zone_name");
        return query(context, sql, args);
    }

    /** Matches the filter at the start of the name or of any later word in it. */
    private static void appendNameFilter(StringBuilder sql, List<Object> args, String column, CharSequence filter) {
        if (filter == null || filter.toString().trim().isEmpty()) {
            return;
        }
        final String term = filter.toString().trim().toUpperCase(Locale.ROOT)
                .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        sql.append(" AND (").append(column).append(" LIKE ? ESCAPE '\\' OR ").append(column).append(" LIKE ? ESCAPE '\\')");
        args.add(term + "%");
        args.add("% " + term + "%");
    }

    private static Cursor query(Context context, StringBuilder sql, List<Object> args) {
        final SupportSQLiteDatabase db = AppDatabase.Companion.getReadableDatabase(context);
        return db.query(sql.toString(), args.toArray());
    }
}
