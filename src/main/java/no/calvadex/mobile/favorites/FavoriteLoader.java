/*
 * Loads all stored favorites for a Context and, when a last known location exists, returns them
 * sorted nearest first with DistanceComparator. If no location is found, they come back in the
 * order loadFavorites gave them.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;
import android.location.Location;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.db.dao.FavoriteQueries;
import no.calvadex.mobile.util.LastLocationFinder;

public final class FavoriteLoader extends Lambda implements Function1 {
    /**
     * Always true here, so only a missing location skips the distance sort.
     */
    final boolean sortByDistance = true;
    public FavoriteLoader() {
        super(1);
    }

    @Override
    public final Object invoke(Object p) {
        Context context = (Context) p;
        FavoriteQueries.Companion companion = FavoriteQueries.companion;
        List result = FavoriteQueries.Companion.loadFavorites(context);
        if (sortByDistance) {
            LastLocationFinder.Companion companion2 = LastLocationFinder.companion;
            Location location = LastLocationFinder.Companion.findLastLocation(context);
            if (location != null) {
                // sortedWith returns a new list and leaves the loaded list unchanged.
                List sorted = kotlin.collections.CollectionsKt.sortedWith((Iterable) result, new DistanceComparator(location));
                if (sorted != null) {
                    return sorted;
                }
            }
        }
        return result;
    }
}
