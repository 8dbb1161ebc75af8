/*
 * Identifies a zone by numeric id and name. It serializes both to a Bundle under keys prefixed
 * with zone_, and compares zones by value on both fields.
 */
package no.calvadex.inspection.model;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;

/**
 * Zone with id and name.
 */
public final class Zone implements BundleSerializable {

    public int zoneId;
    public String name;

    @Override
    public Bundle toBundle() {
        final Bundle b = new Bundle();
        b.putInt("zone_zone_id", zoneId);
        b.putString("zone_name", name);
        return b;
    }

    @Override
    public String toString() {
        // The name is shown after the word "Sone". A null name gives "Sone null".
        return "Sone " + name;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Zone zone = (Zone) o;

        if (zoneId != zone.zoneId) return false;
        // Null-safe name check, so two zones with the same id and null names are equal.
        if (name != null ? !name.equals(zone.name) : zone.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = zoneId;
        // Combines the fields consistently with equals, and a null name adds 0. For example, id 3
        // with a null name hashes to 93.
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
