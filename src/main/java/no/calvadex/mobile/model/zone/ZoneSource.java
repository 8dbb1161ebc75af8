/*
 * Represents a zone chosen together with the pick that led to it, plus an optional index. It is
 * built through Companion.create, which flattens nesting, or restored from a Bundle or JSON
 * through PickedZoneStop's factories. Its label is the zone's name, while the base getDisplayName
 * prefers the source's label.
 */
package no.calvadex.mobile.model.zone;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZoneSource extends PickedZoneStop {
    /**
     * Keys for the source index, the source pick and the zone. "fzone" is also the marker that
     * PickedZoneStop's factories test, through getZoneKey, to choose this class.
     */
    private static final String SOI_KEY = "soi";
    private static final String SOURCE_KEY = "source";
    private static final String ZONE_KEY = "fzone";
    public static final Companion companion = new Companion((byte) 0);
    private final ZoneOnly zone;
    public final PickedZoneStop source;
    public final Integer sourceIndex;

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }

        // A source that is itself a ZoneSource is unwrapped so sources never nest
        public static ZoneSource create(PickedZoneStop source, ZoneOnly zone, Integer sourceIndex) {
            if (source instanceof ZoneSource) {
                return new ZoneSource(((ZoneSource) source).source, zone, sourceIndex, (byte) 0);
            }
            return new ZoneSource(source, zone, sourceIndex, (byte) 0);
        }
    }

    public static final String getZoneKey() {
        return ZONE_KEY;
    }

    /**
     * A source must not itself be a ZoneSource. create unwraps one first, but restoring a bundle
     * or JSON whose source is a ZoneSource makes this throw IllegalArgumentException.
     */
    private ZoneSource(PickedZoneStop source, ZoneOnly zone, Integer sourceIndex) {
        this.source = source;
        this.zone = zone;
        this.sourceIndex = sourceIndex;
        if (source instanceof ZoneSource) {
            throw new IllegalArgumentException("Invalid recursion");
        }
    }

    /**
     * The byte argument is ignored. This delegates straight to the private constructor and its
     * recursion check.
     */
    public ZoneSource(PickedZoneStop pickedZoneStop, ZoneOnly zoneOnly, Integer num, byte b) {
        this(pickedZoneStop, zoneOnly, num);
    }

    /**
     * The "fzone" bundle must be present. Source and index are optional and become null when their
     * keys are absent.
     */
    public ZoneSource(Bundle serialized) {
        this(serialized.containsKey(SOURCE_KEY) ? PickedZoneStop.fromBundle(serialized.getBundle(SOURCE_KEY)) : null, new ZoneOnly(serialized.getBundle(ZONE_KEY)), serialized.containsKey(SOI_KEY) ? Integer.valueOf(serialized.getInt(SOI_KEY)) : null);
    }

    /**
     * A source object that fromJson cannot rebuild becomes null rather than failing this
     * constructor.
     */
    public ZoneSource(JSONObject o) throws JSONException {
        this(o.has(SOURCE_KEY) ? PickedZoneStop.fromJson(o.getJSONObject(SOURCE_KEY)) : null, new ZoneOnly(o.getJSONObject(ZONE_KEY)), o.has(SOI_KEY) ? Integer.valueOf(o.getInt(SOI_KEY)) : null);
    }

    /**
     * Source and index are written only when non-null, which matches the optional reads in the
     * constructors.
     */
    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        PickedZoneStop pickedZoneStop = this.source;
        if (pickedZoneStop != null) {
            jSONObject.put(SOURCE_KEY, pickedZoneStop.toJson());
        }
        jSONObject.put(ZONE_KEY, this.zone.toJson());
        Integer num = this.sourceIndex;
        if (num != null) {
            jSONObject.put(SOI_KEY, this.sourceIndex.intValue());
        }
        return jSONObject;
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        PickedZoneStop pickedZoneStop = this.source;
        if (pickedZoneStop != null) {
            bundle.putBundle(SOURCE_KEY, pickedZoneStop.toBundle());
        }
        bundle.putBundle(ZONE_KEY, this.zone.toBundle());
        Integer num = this.sourceIndex;
        if (num != null) {
            bundle.putInt(SOI_KEY, this.sourceIndex.intValue());
        }
        return bundle;
    }

    @Override
    public final String toString() {
        String zoneOnly = this.zone.toString();
        return zoneOnly;
    }

    @Override
    public final String getLabel() {
        String str = this.zone.zoneName;
        return str;
    }

    /**
     * Compares source and zone null-safely but ignores sourceIndex, so the same zone from the same
     * source at different indexes counts as one pick.
     */
    @Override
    public final boolean isSameAs(PickedZoneStop other) {
        if (other instanceof ZoneSource) {
            ZoneSource zoneSource = (ZoneSource) other;
            if (Intrinsics.areEqual(zoneSource.source, this.source) && Intrinsics.areEqual(zoneSource.zone, this.zone)) {
                return true;
            }
        }
        return false;
    }
}
