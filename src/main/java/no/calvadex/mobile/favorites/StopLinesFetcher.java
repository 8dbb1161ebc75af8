/*
 * Builds the list of lines a user can pick as favorites at one stop. It sends a GraphQL query for
 * the stop's estimated calls. Lines already stored as favorites for that stop are merged with the
 * fetched lines, and duplicates are dropped. The result is sorted by stop name, line name and
 * destination and wrapped in a Holder. If the list is empty, a TitledException with localized text
 * is thrown.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.akt.aktbillett.R;
import no.calvadex.mobile.api.GraphqlQueries;
import no.calvadex.mobile.api.GraphqlRequest;
import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.dao.FavoriteQueries;
import no.calvadex.mobile.error.TitledException;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.model.zone.StopZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class StopLinesFetcher extends Lambda implements Function1 {
    /**
     * The stop whose stopId is prefixed to form the stop place id, both in the query variable and
     * in the database lookup.
     */
    final StopZone stop;

    public StopLinesFetcher(StopZone stop) {
        super(1);
        this.stop = stop;
    }

    @Override
    public final Object invoke(Object p) {
        try {
            Context context = (Context) p;
            GraphqlQueries.Factory factory = GraphqlQueries.factory;
            StopZone requestedStop = this.stop;
            ArrayList fetched = new ArrayList<>();
            JSONObject variables = new JSONObject();
            // The same prefixed id is reused later for getByStopId, so fetched and stored
            // favorites refer to one stop.
            variables.put("id", "NSR:StopPlace:" + requestedStop.stopId);
            JSONObject body = new JSONObject();
            // The query covers a 24-hour range, because 86400 s = 24 h. It asks for at most 500
            // calls, one per line and destination display, and leaves out non-boarding calls.
            body.put("query",
                    "query linesForStop($id:String!){\n  stopPlace(id:$id){\n    id\n    name\n    latitude\n    longitude\n    estimatedCalls(\n      timeRange:86400,\n      numberOfDepartures:500,\n      numberOfDeparturesPerLineAndDestinationDisplay:1,\n      omitNonBoarding:true\n    ){\n      serviceJourney{\n        line{\n          id\n          publicCode\n          presentation{colour, textColour}\n        }\n      }\n      destinationDisplay{frontText}\n    }\n  }\n}");
            body.put("variables", variables);
            // FavoritesRequest appends the parsed lines to fetched; the list is read as soon as
            // execute returns.
            new GraphqlQueries.Factory.FavoritesRequest(context, fetched).execute(GraphqlRequest.Method.POST, body);
            List lines = (List) new Holder<>(fetched, "journey-planner/v2/graphql").value;
            if (lines == null) {
                throw new IllegalStateException();
            }
            FavoriteQueries.Companion companion = FavoriteQueries.companion;
            StopZone stop = this.stop;
            // Stored favorites come first and fetched lines after. Because of that order, the
            // deduplication below keeps the stored entry when both share a key.
            Iterable realtimeFavorites = (Iterable) kotlin.collections.CollectionsKt.toList((Iterable) kotlin.collections.CollectionsKt.plus((Iterable) AppDatabase.companion.getDatabase(context, null).favoriteDao()
                    .getByStopId("NSR:StopPlace:" + stop.stopId), (Iterable) lines));
            // keeps the first favorite for each stop, line and destination
            HashSet seen = new HashSet<>();
            ArrayList distinct = new ArrayList<>();
            for (Object element : realtimeFavorites) {
                RealtimeFavorite realtimeFavorite = (RealtimeFavorite) element;
                // The key is the stop id, line id and destination. HashSet.add returns false for a
                // key already seen, so only the first element with each key is kept.
                if (seen.add(kotlin.collections.CollectionsKt.listOf(new String[]{realtimeFavorite.stopId, realtimeFavorite.lineId, realtimeFavorite.destination}))) {
                    distinct.add(element);
                }
            }
            // Kotlin's compareBy orders null keys before non-null ones, so entries with a missing
            // name come first.
            List sortedDistinct = kotlin.collections.CollectionsKt.sortedWith((Iterable) distinct,
                    ComparisonsKt.compareBy(FavoriteStopNameSelector.instance, FavoriteLineNameSelector.instance, FavoriteDestinationSelector.instance));
            // An empty list means the stop has no stored favorites and the query returned no
            // lines.
            if (!sortedDistinct.isEmpty()) {
                return new Holder<>(sortedDistinct, "journey-planner/v2/graphql");
            }
            String string = context.getString(R.string.realtime_stop_has_no_lines_title);
            String string2 = context.getString(R.string.realtime_stop_has_no_lines_message);
            throw new TitledException(string, string2);
        } catch (JSONException e) {
            // Declaring a return type lets this be written as a throw statement, which the
            // compiler treats as ending the method.
            throw sneakyThrow(e);
        }
    }

    // rethrows the checked exception unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the checked exception is thrown
        // without being declared or wrapped.
        throw (T) thrown;
    }
}
