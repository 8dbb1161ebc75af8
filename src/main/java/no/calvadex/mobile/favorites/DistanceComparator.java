/*
 * Orders favorites by their straight-line distance to one fixed location, nearest first, for use
 * in sorting such as the sortedWith call in FavoriteLoader.
 */
package no.calvadex.mobile.favorites;

import android.location.Location;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import no.calvadex.mobile.model.room.RealtimeFavorite;

public final class DistanceComparator implements Comparator {
    final Location location;

    public DistanceComparator(Location location) {
        this.location = location;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Each call computes both distances afresh. A favorite 300 m away sorts before one 1200 m
        // away, because 300 < 1200.
        return ComparisonsKt.compareValues(Float.valueOf(((RealtimeFavorite) first).distanceTo(location)),
                Float.valueOf(((RealtimeFavorite) second).distanceTo(location)));
    }
}
