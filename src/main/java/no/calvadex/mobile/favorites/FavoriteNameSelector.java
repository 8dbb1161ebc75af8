/*
 * Supplies a favorite's next departure time as the last sort key in FavoriteRefresher's
 * location-based ordering.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.room.RealtimeFavorite;

final class FavoriteNameSelector extends Lambda implements Function1 {
        public static final FavoriteNameSelector instance = new FavoriteNameSelector();

        FavoriteNameSelector() {
            super(1);
        }

        @Override
        public final Object invoke(Object p) {
            RealtimeFavorite it = (RealtimeFavorite) p;
            // This key breaks ties only after distance and the no-departures flag are equal. With
            // compareBy, a null time sorts first.
            return (Comparable) it.getNextDepartureTime();
        }
    }
