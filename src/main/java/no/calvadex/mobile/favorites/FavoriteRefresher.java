/*
 * Refreshes the stored favorites with realtime departures and returns them sorted. It loads
 * favorites from the database and sends one GraphQL request for their distinct stop ids. Any
 * favorite whose stop is missing from the response is deleted from the database. Each returned
 * departure is then attached to the first remaining favorite that matches it. The result is
 * ordered by distance when a last location exists, or by stop name otherwise, and is wrapped in a
 * Holder.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.EmptyList;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.api.GraphqlQueries;
import no.calvadex.mobile.api.GraphqlRequest;
import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.dao.FavoriteQueries;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.realtime.RealtimeDeparture;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.util.LastLocationFinder;
import no.calvadex.mobile.util.Logger;

import org.json.JSONObject;

public final class FavoriteRefresher extends Lambda implements Function1 {
    /**
     * A single shared instance is enough because the class holds no state; each call works only on
     * its Context argument.
     */
    public static final FavoriteRefresher instance = new FavoriteRefresher();
    FavoriteRefresher() {
        super(1);
    }

    @Override
    public final Object invoke(Object p) {
        Context context = (Context) p;
        FavoriteQueries.Companion companion = FavoriteQueries.companion;
        List favorites = FavoriteQueries.Companion.loadFavorites(context);
        // The list is presized to the favorites count. One stop id is collected per favorite,
        // duplicates included.
        Collection stopIds = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault((Iterable) favorites, 10));
        for (RealtimeFavorite favorite : (Iterable<RealtimeFavorite>) favorites) {
            stopIds.add(favorite.stopId);
        }
        // distinct keeps the first occurrence in order, so stop ids [A, B, A] become [A, B]. Each
        // stop is queried once.
        List distinctStopIds = kotlin.collections.CollectionsKt.toList((Iterable) kotlin.collections.CollectionsKt.distinct((Iterable) stopIds));
        List emptyList = (List) EmptyList.INSTANCE;

        GraphqlQueries.Factory companion2 = GraphqlQueries.factory;
        // The request fills this map, keyed by stop id, since its keys are compared with favorite
        // stop ids below. The code reads it right after execute returns.
        HashMap<String, List<RealtimeDeparture>> departures = new HashMap<>();
        JSONObject query = GraphqlQueries.Factory.buildFavouriteDeparturesQuery(distinctStopIds, emptyList);
        new GraphqlQueries.Factory.DeparturesRequest(context, departures).execute(GraphqlRequest.Method.POST, query);
        Set<String> departuresStopIds = departures.keySet();
        Collection result = new ArrayList<>();
        // A favorite counts as removed when its stop id has no key in the map. If the map comes
        // back empty, every favorite lands here.
        for (Object favorite : favorites) {
            if (!departuresStopIds.contains(((RealtimeFavorite) favorite).stopId)) {
                result.add(favorite);
            }
        }
        List removedStops = (List) result;
        RealtimeFavorites.FavoriteEditor instance = RealtimeFavorites.instance;
        String tag = RealtimeFavorites.getTag();
        String message = Intrinsics.stringPlus("Stops removed from Entur: ", removedStops);
        Logger.logInfo(tag, message);

        FavoriteQueries.Companion companion3 = FavoriteQueries.companion;
        List favoritesSorted = null;
        // The removed favorites are deleted from storage before matching, so they are never shown
        // or matched again.
        AppDatabase.companion.getDatabase(context, null).favoriteDao().deleteAll(removedStops);
        // minus keeps the remaining favorites in their loaded order. That order decides which
        // favorite counts as the first match below.
        List refreshedFavorites = kotlin.collections.CollectionsKt.minus((Iterable) favorites, (Iterable) removedStops);

        // attaches each departure to the first favorite with the same stop, line and destination
        for (Map.Entry<String, List<RealtimeDeparture>> entry : departures.entrySet()) {
            for (RealtimeDeparture departure : entry.getValue()) {
                RealtimeFavorite match = null;
                for (Object element : refreshedFavorites) {
                    RealtimeFavorite it = (RealtimeFavorite) element;
                    // A match needs the same stop id and the same destination, plus either equal
                    // line names or equal line ids up to the first underscore. For example, "A_1"
                    // and "A_2" both reduce to "A". An id without an underscore is compared whole.
                    if (Intrinsics.areEqual(departure.stopId, it.stopId)
                            && (Intrinsics.areEqual(kotlin.text.StringsKt.substringBefore(departure.lineId, "_", departure.lineId), kotlin.text.StringsKt.substringBefore(it.lineId, "_", it.lineId))
                            || Intrinsics.areEqual(departure.lineName, it.lineName))
                            && Intrinsics.areEqual(departure.destination, it.destination)) {
                        match = it;
                        break;
                    }
                }
                // A departure that matches no favorite is dropped.
                if (match != null) {
                    // The departure is appended to the favorite object's own departures list,
                    // which the no-departures sort keys below then read.
                    match.departures.add(departure);
                }
            }
        }

        LastLocationFinder.Companion companion4 = LastLocationFinder.companion;
        Location location = LastLocationFinder.Companion.findLastLocation(context);
        if (location != null) {
            // The order is nearest first; then favorites with departures before those without;
            // then by next departure time.
            favoritesSorted = kotlin.collections.CollectionsKt.sortedWith((Iterable) refreshedFavorites,
                    ComparisonsKt.compareBy(new FavoriteDistanceSelector(location), FavoriteNoDeparturesSelector.instance, FavoriteNameSelector.instance));
        }
        // Used when findLastLocation returned null. It sorts by stop name, then favorites with
        // departures first, then by next departure time.
        if (favoritesSorted == null) {
            favoritesSorted = kotlin.collections.CollectionsKt.sortedWith((Iterable) refreshedFavorites,
                    ComparisonsKt.compareBy(FavoriteStopNameSortKey.instance, FavoriteNoDeparturesSortKey.instance, FavoriteNameSortKey.instance));
        }
        return new Holder<>(favoritesSorted, "journey-planner/v2/graphql");
    }
}
