/*
 * Supplies whether a favorite has no attached departures as the second sort key in
 * FavoriteRefresher's fallback ordering by stop name.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.room.RealtimeFavorite;

final class FavoriteNoDeparturesSortKey extends Lambda implements Function1 {
        public static final FavoriteNoDeparturesSortKey instance = new FavoriteNoDeparturesSortKey();

        FavoriteNoDeparturesSortKey() {
            super(1);
        }

        @Override
        public final Object invoke(Object p) {
            RealtimeFavorite it = (RealtimeFavorite) p;
            // false sorts before true, so among favorites with the same stop name, those with
            // departures come first.
            return (Comparable) Boolean.valueOf(it.departures.isEmpty());
        }
    }
