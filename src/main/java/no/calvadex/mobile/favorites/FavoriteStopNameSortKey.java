/*
 * Supplies a favorite's stop name as the first key in FavoriteRefresher's fallback sort, used when
 * no location is available.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.room.RealtimeFavorite;

final class FavoriteStopNameSortKey extends Lambda implements Function1 {
        public static final FavoriteStopNameSortKey instance = new FavoriteStopNameSortKey();

        FavoriteStopNameSortKey() {
            super(1);
        }

        @Override
        public final Object invoke(Object p) {
            RealtimeFavorite it = (RealtimeFavorite) p;
            // Favorites at the same stop then fall through to the no-departures key and the next
            // departure time key.
            return (Comparable) it.stopName;
        }
    }
