/*
 * Represents a pick of a zone alone, identified by its name. The name is stored under "zone" in
 * bundles and JSON and is read from a cursor's "zone_name" column.
 */
package no.calvadex.mobile.model.zone;

import android.database.Cursor;
import android.os.Bundle;

import no.calvadex.mobile.util.EqualityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneOnly extends PickedZoneStop {
    public final String zoneName;

    /**
     * A bundle without "zone" leaves zoneName null, while the JSON constructor throws instead.
     */
    public ZoneOnly(Bundle serialized) {
        this.zoneName = serialized.getString("zone");
    }

    public ZoneOnly(JSONObject o) throws JSONException {
        this.zoneName = o.getString("zone");
    }

    public ZoneOnly(String zoneName) {
        this.zoneName = zoneName;
    }

    public ZoneOnly(Cursor cursor) {
        this.zoneName = getZoneNameFromCursor(cursor);
    }

    /**
     * Reads row pos and then restores the cursor to where it was.
     */
    public ZoneOnly(Cursor cursor, int pos) {
        int initialPos = cursor.getPosition();
        cursor.moveToPosition(pos);
        this.zoneName = getZoneNameFromCursor(cursor);
        cursor.moveToPosition(initialPos);
    }

    public static CharSequence getZoneLabel(Cursor c) {
        return getZoneNameFromCursor(c);
    }

    /**
     * Reads the current row. getZoneLabel and both cursor constructors go through here.
     */
    public static String getZoneNameFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("zone_name"));
    }

    @Override
    public final String getLabel() {
        return this.zoneName;
    }

    @Override
    public String toString() {
        return this.zoneName;
    }

    @Override
    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("zone", this.zoneName);
        return b;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("zone", this.zoneName);
        return o;
    }

    /**
     * Two zone picks match when their names match. ZoneSource relies on this through equals when
     * it compares its zones.
     */
    @Override
    public final boolean isSameAs(PickedZoneStop o) {
        if (o == null || !(o instanceof ZoneOnly)) {
            return false;
        }
        return EqualityUtils.objectsEqual(this.zoneName, ((ZoneOnly) o).zoneName);
    }
}
