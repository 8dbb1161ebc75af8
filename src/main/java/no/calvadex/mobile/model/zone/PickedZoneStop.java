/*
 * Base for the kinds of zone pick, each saved to a Bundle or JSON and rebuilt by the static
 * factories here. The factories tell the kinds apart by one marker key each and construct the
 * matching subclass. Nested picks call back into these factories. Equality is delegated to each
 * subclass's isSameAs.
 */
package no.calvadex.mobile.model.zone;

import android.database.Cursor;
import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.JsonSerializable;
import no.calvadex.mobile.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PickedZoneStop implements BundleSerializable, JsonSerializable {
    public abstract boolean isSameAs(PickedZoneStop pickedZoneStop);

    public abstract String getLabel();

    /** The zone's name, as ChangeZonesFragment reads it; every kind's label is its zone name. */
    public String getZoneName() {
        return getLabel();
    }

    /**
     * Prefers a wrapped source's label. For a ZoneSource with source label "X" and zone "Y" it
     * returns "X". With no source, or an empty source label, it falls back to getLabel.
     */
    public final String getDisplayName() {
        if (!(this instanceof ZoneSource)) {
            return getLabel();
        }
        ZoneSource zoneSource = (ZoneSource) this;
        if (zoneSource.source == null) {
            return getLabel();
        }
        return (zoneSource.source == null || zoneSource.source.getLabel().isEmpty()) ? getLabel() : zoneSource.source.getLabel();
    }

    /**
     * Tests marker keys in this order: "stopsIdNearby", "countyName", "zone", then ZoneSource's
     * "fzone". A bundle with none of them, even an empty one, becomes a NoZone.
     */
    public static PickedZoneStop fromBundle(Bundle serialized) {
        if (serialized.containsKey("stopsIdNearby")) {
            return new StopsNearbyZone(serialized);
        }
        if (serialized.containsKey("countyName")) {
            return new StopZone(serialized);
        }
        if (serialized.containsKey("zone")) {
            return new ZoneOnly(serialized);
        }
        ZoneSource.Companion companion = ZoneSource.companion;
        if (serialized.containsKey(ZoneSource.getZoneKey())) {
            return new ZoneSource(serialized);
        }
        return new NoZone(serialized);
    }

    /**
     * Mirrors fromBundle, but isNull treats a missing key and a JSON null alike. A JSONException
     * from a subclass constructor is logged and gives null. An object with no marker gives a
     * NoZone without inner.
     */
    public static PickedZoneStop fromJson(JSONObject serialized) {
        try {
            if (!serialized.isNull("stopsIdNearby")) {
                return new StopsNearbyZone(serialized);
            }
            if (!serialized.isNull("countyName")) {
                return new StopZone(serialized);
            }
            if (!serialized.isNull("zone")) {
                return new ZoneOnly(serialized);
            }
            ZoneSource.Companion companion = ZoneSource.companion;
            if (!serialized.isNull(ZoneSource.getZoneKey())) {
                return new ZoneSource(serialized);
            }
            return new NoZone();
        } catch (JSONException e) {
            Logger.logException("AbstractPickedZoneStop", "Could not create a new instance", e);
            return null;
        }
    }

    /**
     * Chooses StopZone only when the cursor has a "stop_id" column. Any other cursor is read as a
     * ZoneOnly.
     */
    public static PickedZoneStop fromCursor(Cursor cursor) {
        if (cursor.getColumnIndex("stop_id") != -1) {
            return new StopZone(cursor);
        }
        return new ZoneOnly(cursor);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof PickedZoneStop) {
            return isSameAs((PickedZoneStop) o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // isSameAs is defined per subclass, so a shared constant keeps equal zones in the same bucket.
        return 0;
    }
}
