/*
 * Supplies a favorite's destination as a sort key; StopLinesFetcher uses it last, after stop name
 * and line name.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.room.RealtimeFavorite;

final class FavoriteDestinationSelector extends Lambda implements Function1 {
    public static final FavoriteDestinationSelector instance = new FavoriteDestinationSelector();

    FavoriteDestinationSelector() {
        super(1);
    }

    @Override
    public final Object invoke(Object p) {
        RealtimeFavorite it = (RealtimeFavorite) p;
        // The field is returned as is. In compareBy, a null destination sorts before any non-null
        // one.
        return (Comparable) it.destination;
    }
}
