/*
 * Represents the absence of a zone pick. It can carry an earlier pick in inner, which survives
 * bundle round trips under the "inv" key.
 */
package no.calvadex.mobile.model.zone;

import android.os.Bundle;

import org.json.JSONObject;

public final class NoZone extends PickedZoneStop {
    public PickedZoneStop inner;

    public NoZone(PickedZoneStop inner) {
        this.inner = inner;
    }

    public NoZone(Bundle serialized) {
        if (serialized.containsKey("inv")) {
            this.inner = PickedZoneStop.fromBundle(serialized.getBundle("inv"));
        }
    }

    public NoZone() {
    }

    /**
     * Any two NoZone instances match whatever their inner picks are.
     */
    @Override
    public final boolean isSameAs(PickedZoneStop other) {
        return other != null && (other instanceof NoZone);
    }

    @Override
    public final Bundle toBundle() {
        Bundle b = new Bundle();
        PickedZoneStop s = this.inner;
        if (s != null) {
            b.putBundle("inv", s.toBundle());
        }
        return b;
    }

    /**
     * inner is not written here, so a JSON round trip through PickedZoneStop.fromJson gives back a
     * NoZone whose inner is null.
     */
    @Override
    public final JSONObject toJson() {
        return new JSONObject();
    }

    @Override
    public final String getLabel() {
        return "";
    }

    @Override
    public final String toString() {
        return "";
    }
}
