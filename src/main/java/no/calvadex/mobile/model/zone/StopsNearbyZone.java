/*
 * Represents a pick made from the user's location: ids of nearby stops, their zone name, when the
 * fix was taken and optional coordinates. It round-trips through a Bundle or JSON, with
 * "stopsIdNearby" as the marker key that PickedZoneStop's factories test.
 */
package no.calvadex.mobile.model.zone;

import android.os.Bundle;

import java.util.Arrays;

import no.calvadex.mobile.model.LocationFix;
import no.calvadex.mobile.util.EqualityUtils;
import no.calvadex.mobile.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StopsNearbyZone extends PickedZoneStop {
    public final LocationFix coordinates;
    public String[] stopIds;
    public String zoneName;
    /**
     * stopIds, zoneName and timeOfFix stay mutable, and isSameAs reads all of them. The base
     * class's constant hash means a change never moves the object to another hash bucket.
     */
    public long timeOfFix;

    /**
     * Starts with no stop ids, an empty zone name and a fix time of 0, so isStale returns true
     * until timeOfFix is set.
     */
    public StopsNearbyZone(LocationFix coordinates) {
        this.coordinates = coordinates;
        this.stopIds = new String[0];
        this.zoneName = "";
        this.timeOfFix = 0;
    }

    /**
     * Coordinates are optional and come from a nested bundle. A missing zone name becomes "" and a
     * missing fix time becomes 0.
     */
    public StopsNearbyZone(Bundle serialized) {
        this.stopIds = serialized.getStringArray("stopsIdNearby");
        this.zoneName = serialized.getString("zoneName", "");
        this.timeOfFix = serialized.getLong("timeOfFix");
        if (serialized.containsKey("AutodetectedUserCoordinates")) {
            this.coordinates = new LocationFix(serialized.getBundle("AutodetectedUserCoordinates"));
        } else {
            this.coordinates = null;
        }
    }

    public StopsNearbyZone(JSONObject o) throws JSONException {
        this.stopIds = JsonUtils.toStringArray(o.getJSONArray("stopsIdNearby"));
        this.zoneName = o.getString("zoneName");
        this.timeOfFix = o.getLong("timeOfFix");
        if (o.has("AutodetectedUserCoordinates")) {
            this.coordinates = new LocationFix(o.getJSONObject("AutodetectedUserCoordinates"));
        } else {
            this.coordinates = null;
        }
    }

    // The fix is considered outdated after 30 minutes
    public final boolean isStale() {
        // With timeOfFix = 1,000,000 ms, the fix turns stale only once the clock passes 2,800,000
        // ms. An age of exactly 1,800,000 ms is still fresh because the test is strictly greater.
        return System.currentTimeMillis() - this.timeOfFix > 1800000;
    }

    @Override
    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putStringArray("stopsIdNearby", this.stopIds);
        b.putString("zoneName", this.zoneName);
        b.putLong("timeOfFix", this.timeOfFix);
        LocationFix coords = this.coordinates;
        if (coords != null) {
            b.putBundle("AutodetectedUserCoordinates", coords.toBundle());
        }
        return b;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("stopsIdNearby", JsonUtils.toJsonArray(this.stopIds));
        o.put("zoneName", this.zoneName);
        o.put("timeOfFix", this.timeOfFix);
        LocationFix coords = this.coordinates;
        if (coords != null) {
            o.put("AutodetectedUserCoordinates", coords.toJson());
        }
        return o;
    }

    /**
     * Falls back to " - " only when zoneName is null. An empty name prints as an empty string.
     */
    @Override
    public String toString() {
        String zoneName = this.zoneName;
        return zoneName != null ? zoneName : " - ";
    }

    @Override
    public final String getLabel() {
        return this.zoneName;
    }

    /**
     * deepEquals compares the arrays element by element, so separate arrays holding the same ids
     * in the same order match. Zone name, fix time and coordinates must match as well.
     */
    @Override
    public final boolean isSameAs(PickedZoneStop o) {
        if (!(o instanceof StopsNearbyZone)) {
            return false;
        }
        StopsNearbyZone original = (StopsNearbyZone) o;
        return Arrays.deepEquals(this.stopIds, original.stopIds) && EqualityUtils.objectsEqual(this.zoneName, original.zoneName) && EqualityUtils.longsEqual(this.timeOfFix, original.timeOfFix) && EqualityUtils.objectsEqual(this.coordinates, original.coordinates);
    }
}
