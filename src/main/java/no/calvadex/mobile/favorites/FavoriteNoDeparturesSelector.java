/*
 * Supplies whether a favorite has no attached departures as the second sort key in
 * FavoriteRefresher's location-based ordering.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.room.RealtimeFavorite;

final class FavoriteNoDeparturesSelector extends Lambda implements Function1 {
        public static final FavoriteNoDeparturesSelector instance = new FavoriteNoDeparturesSelector();

        FavoriteNoDeparturesSelector() {
            super(1);
        }

        @Override
        public final Object invoke(Object p) {
            RealtimeFavorite it = (RealtimeFavorite) p;
            // Boolean keys order false before true. Favorites that have departures therefore come
            // ahead of empty ones at the same distance.
            return (Comparable) Boolean.valueOf(it.departures.isEmpty());
        }
    }
