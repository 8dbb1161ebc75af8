/*
 * Supplies a favorite's line name as the middle sort key in StopLinesFetcher, between stop name
 * and destination.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.room.RealtimeFavorite;

final class FavoriteLineNameSelector extends Lambda implements Function1 {
    public static final FavoriteLineNameSelector instance = new FavoriteLineNameSelector();

    FavoriteLineNameSelector() {
        super(1);
    }

    @Override
    public final Object invoke(Object p) {
        RealtimeFavorite it = (RealtimeFavorite) p;
        // The field is returned as is. In compareBy, a null line name sorts before any non-null
        // one.
        return (Comparable) it.lineName;
    }
}
