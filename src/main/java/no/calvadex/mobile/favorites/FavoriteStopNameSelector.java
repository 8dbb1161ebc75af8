/*
 * Supplies a favorite's stop name as the first sort key in StopLinesFetcher's ordering of lines
 * for a stop.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.room.RealtimeFavorite;

final class FavoriteStopNameSelector extends Lambda implements Function1 {
    public static final FavoriteStopNameSelector instance = new FavoriteStopNameSelector();

    FavoriteStopNameSelector() {
        super(1);
    }

    @Override
    public final Object invoke(Object p) {
        RealtimeFavorite it = (RealtimeFavorite) p;
        // The field is returned as is. In compareBy, a null stop name sorts before any non-null
        // one.
        return (Comparable) it.stopName;
    }
}
