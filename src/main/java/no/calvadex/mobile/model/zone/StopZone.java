/*
 * Represents a picked stop: its county, stop id, stop name and the zone it lies in. The data is
 * read from a cursor row, a Bundle or JSON, and written back under the same four keys. Static
 * helpers read single columns or build display text straight from a cursor without creating an
 * instance.
 */
package no.calvadex.mobile.model.zone;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import no.calvadex.mobile.model.validity.ZoneText;
import no.calvadex.mobile.util.EqualityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StopZone extends PickedZoneStop {
    private final String countyName;
    public final String stopId;
    public final String stopName;
    public final String zoneName;

    /**
     * Reads the row the cursor is on now, so the caller must position it first.
     */
    public StopZone(Cursor cursor) {
        this.countyName = getCountyName(cursor);
        this.stopId = getStopId(cursor);
        this.stopName = getStopName(cursor);
        this.zoneName = getZoneName(cursor);
    }

    /**
     * Reads row pos and then moves back to the starting position, so a caller that is iterating
     * the cursor keeps its place.
     */
    public StopZone(Cursor cursor, int pos) {
        int initialPos = cursor.getPosition();
        cursor.moveToPosition(pos);
        this.countyName = getCountyName(cursor);
        this.stopId = getStopId(cursor);
        this.stopName = getStopName(cursor);
        this.zoneName = getZoneName(cursor);
        cursor.moveToPosition(initialPos);
    }

    /**
     * zoneName defaults to "" when the bundle lacks it. The other three fields become null.
     */
    public StopZone(Bundle serialized) {
        this.countyName = serialized.getString("countyName");
        this.stopId = serialized.getString("stopId");
        this.stopName = serialized.getString("stopName");
        this.zoneName = serialized.getString("zoneName", "");
    }

    /**
     * Every key is required here. A missing one throws JSONException, which fromJson turns into a
     * null result.
     */
    public StopZone(JSONObject o) throws JSONException {
        this.countyName = o.getString("countyName");
        this.stopId = o.getString("stopId");
        this.stopName = o.getString("stopName");
        this.zoneName = o.getString("zoneName");
    }

    @Override
    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("countyName", this.countyName);
        b.putString("stopId", this.stopId);
        b.putString("stopName", this.stopName);
        b.putString("zoneName", this.zoneName);
        return b;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("countyName", this.countyName);
        o.put("stopId", this.stopId);
        o.put("stopName", this.stopName);
        o.put("zoneName", this.zoneName);
        return o;
    }

    /**
     * Shows a row as the stop name with the county in parentheses. Stop "Torget" in county "Vest"
     * gives "Torget (Vest)". toString uses the same shape.
     */
    public static CharSequence getDisplayLabel(Cursor c) {
        return joinWithParens(getStopName(c), getCountyName(c));
    }

    public final CharSequence getDisplayText(Context c) {
        return formatLabel(c, this.countyName, this.zoneName);
    }

    /**
     * Puts the formatter's zone text before the zone name. When countyName is null or empty, the
     * county and its comma are left out. With county "Vest" the result is "Vest, " + zone text +
     * zone name.
     */
    public static CharSequence formatLabel(Context context, String countyName, String zoneName) {
        ZoneText.ZoneTextFormatter companion = ZoneText.FORMATTER;
        String zText = ZoneText.ZoneTextFormatter.formatZone(109, context, true, false, false, true);
        if (TextUtils.isEmpty(countyName)) {
            return zText + zoneName;
        }
        return countyName + ", " + zText + zoneName;
    }

    private static CharSequence joinWithParens(String stopname, String zone) {
        return new StringBuilder().append(stopname).append(" (").append(zone).append(")");
    }

    /**
     * Each getter looks its column up by name on every call and reads the current row.
     */
    public static String getCountyName(Cursor c) {
        return c.getString(c.getColumnIndex("county_name"));
    }

    private static String getStopId(Cursor c) {
        return c.getString(c.getColumnIndex("stop_id"));
    }

    public static String getStopName(Cursor c) {
        return c.getString(c.getColumnIndex("stop_name"));
    }

    public static String getZoneName(Cursor c) {
        return c.getString(c.getColumnIndex("zone_name"));
    }

    @Override
    public String toString() {
        return joinWithParens(this.stopName, this.countyName).toString();
    }

    @Override
    public final String getLabel() {
        return this.zoneName;
    }

    /**
     * Matches on county, stop id and stop name only. Two stops that differ just in zoneName count
     * as the same pick.
     */
    @Override
    public final boolean isSameAs(PickedZoneStop o) {
        if (o == null || !(o instanceof StopZone) || !EqualityUtils.objectsEqual(this.countyName, ((StopZone) o).countyName) || !EqualityUtils.objectsEqual(this.stopId, ((StopZone) o).stopId) || !EqualityUtils.objectsEqual(this.stopName, ((StopZone) o).stopName)) {
            return false;
        }
        return true;
    }

    /** The third-party launcher's names for stopName and zoneName. */
    public final String getName() {
        return this.stopName;
    }

    public final String getZone() {
        return this.zoneName;
    }
}
