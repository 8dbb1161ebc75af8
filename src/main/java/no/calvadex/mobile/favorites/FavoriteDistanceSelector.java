/*
 * Supplies a favorite's distance to a captured location as a sort key; FavoriteRefresher uses it
 * as its first key when a last location is known.
 */
package no.calvadex.mobile.favorites;

import android.location.Location;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.room.RealtimeFavorite;

final class FavoriteDistanceSelector extends Lambda implements Function1 {
    final Location location;

    FavoriteDistanceSelector(Location location) {
        super(1);
        this.location = location;
    }

    @Override
    public final Object invoke(Object p) {
        RealtimeFavorite it = (RealtimeFavorite) p;
        // The float is boxed so compareBy can compare it as a Comparable.
        return (Comparable) Float.valueOf(it.distanceTo(location));
    }
}
