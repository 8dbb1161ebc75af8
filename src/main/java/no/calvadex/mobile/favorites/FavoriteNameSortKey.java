/*
 * Supplies a favorite's next departure time as the last sort key in FavoriteRefresher's fallback
 * ordering, which is used when no location is known.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.room.RealtimeFavorite;

final class FavoriteNameSortKey extends Lambda implements Function1 {
        public static final FavoriteNameSortKey instance = new FavoriteNameSortKey();

        FavoriteNameSortKey() {
            super(1);
        }

        @Override
        public final Object invoke(Object p) {
            RealtimeFavorite it = (RealtimeFavorite) p;
            // This key is used only after stop name and the no-departures flag are equal. With
            // compareBy, a null time sorts first.
            return (Comparable) it.getNextDepartureTime();
        }
    }
