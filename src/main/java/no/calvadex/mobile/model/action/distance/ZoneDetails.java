/*
 * Holds one alternative returned for a distance question: a zone count, via and prefix text, from,
 * to and via zone labels, an adjacency flag and an optional confirm text. Instances come from
 * JSON, where every field except ConfirmText is read with a required getter, or from a Bundle
 * written by toBundle. TicketSelection uses the zone labels to correct picked stops and the count
 * as the tariff index. Equality and hashing use zoneVia only.
 */
package no.calvadex.mobile.model.action.distance;

import android.os.Bundle;

import no.calvadex.mobile.i.datetime.JsonUtilsKt;
import no.calvadex.mobile.model.BundleSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Companion class for queries. Returned with demand-detail question options.
 */
public final class ZoneDetails implements BundleSerializable {
    public final int zoneCount;
    public final String via;
    public final String prefix;
    final String zoneFrom, zoneTo;
    public final String zoneVia;
    final boolean adjacentZones;
    String confirmText;

    public ZoneDetails(final JSONObject json) throws JSONException {
        zoneCount = json.getInt("NrOfZones");
        via = json.getString("Via");
        prefix = json.getString("Prefix");

        zoneFrom = json.getString("ZoneFrom");
        zoneTo = json.getString("ZoneTo");
        zoneVia = json.getString("ZoneVia");
        adjacentZones = json.getBoolean("AdjacentZones");
        confirmText = JsonUtilsKt.getStringOrNull(json, "ConfirmText");
    }

    public ZoneDetails(final Bundle bundle) {
        zoneCount = bundle.getInt("1");
        via = bundle.getString("2");
        prefix = bundle.getString("3");

        zoneFrom = bundle.getString("4", "");
        zoneTo = bundle.getString("5", "");
        // Missing or null bundle entries fall back to empty from and to labels and a "-" via
        // label, so zoneVia stays non-null for equals and hashCode.
        zoneVia = bundle.getString("6", "-");
        adjacentZones = bundle.getBoolean("7");
        confirmText = bundle.getString("8");
    }

    @Override
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putInt("1", zoneCount);
        bundle.putString("2", via);
        bundle.putString("3", prefix);

        bundle.putString("4", zoneFrom);
        bundle.putString("5", zoneTo);
        bundle.putString("6", zoneVia);
        bundle.putBoolean("7", adjacentZones);
        bundle.putString("8", confirmText);

        return bundle;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ZoneDetails)) {
            return false;
        }

        // Two alternatives with the same zoneVia compare equal even if their counts or labels
        // differ.
        return this.zoneVia.equals(((ZoneDetails) o).zoneVia);
    }

    @Override
    public int hashCode() {
        return this.zoneVia.hashCode();
    }
}
