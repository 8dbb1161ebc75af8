/*
 * Builds the GraphQL body for a favourite-departures query and parses journey-planner GraphQL
 * responses into departure lists and favorites. DeparturesRequest reads data.stopPlaces and hands
 * it to StopPlacesParser, which maps each stop place's estimatedCalls with DepartureParser and
 * stores the list in the caller's map under the stop id. FavoritesRequest reads a single
 * data.stopPlace, and FavoriteParser appends one RealtimeFavorite per estimated call to the
 * caller's list. Results reach the caller only through the map or list given to the constructor,
 * so the caller keeps that collection and reads it after the response is handled. A JSONException
 * inside a parser leaves as an undeclared exception through rethrow.
 */
package no.calvadex.mobile.api;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import no.calvadex.mobile.model.realtime.RealtimeDeparture;
import no.calvadex.mobile.model.realtime.RealtimeDeparture.Companion.RealtimeSituationParser;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphqlQueries {

    /**
     * Shared Factory instance; the Factory members shown are static, so they can also be reached
     * through the class name.
     */
    public static final Factory factory = new Factory();

    private static final String tag = GraphqlQueries.class.getName();

    /**
     * Throws the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged
        // while the compiler treats it as unchecked at the call site. This lets the Function1
        // invoke methods, which cannot declare JSONException, let it escape. Callers write "throw
        // rethrow(e)" only so the compiler sees the branch end; no value is ever returned.
        throw (T) thrown;
    }

    public static final class Factory {

        private Factory() {
        }

        /**
         * Request whose parsed result is written into departuresByStop rather than returned.
         */
        public static final class DeparturesRequest extends GraphqlRequest {

            @NonNull
            final Context context;

            /**
             * Output map owned by the caller, keyed by stop place id; put replaces any list
             * already stored for the same id.
             */
            @NonNull
            final HashMap<String, List<RealtimeDeparture>> departuresByStop;

            public DeparturesRequest(
                    @NonNull Context context,
                    @NonNull HashMap<String, List<RealtimeDeparture>> departuresByStop
            ) {
                // Same endpoint path as FavoritesRequest.
                super(context, "journey-planner/v2/graphql");
                this.context = context;
                this.departuresByStop = departuresByStop;
            }

            @Override
            protected void onResponse(@NonNull String json) throws JSONException {
                JSONObject root = new JSONObject(json);
                // getJSONObject throws JSONException when "data" is absent or not an object, so a
                // response without data fails here before any stop is stored.
                JSONObject data = root.getJSONObject("data");
                JSONArray stopPlacesJson = data.getJSONArray("stopPlaces");

                // The list this call returns is discarded; the result is the side effect of
                // StopPlacesParser on departuresByStop.
                JsonUtilsKt.mapToListNotNull(stopPlacesJson, new StopPlacesParser(departuresByStop));
            }

            /**
             * Extends the Kotlin Lambda with arity 1 (super(1)) so it can be passed as a Function1
             * to the Kotlin JSON helpers.
             */
            static final class StopPlacesParser extends Lambda implements Function1 {

                @NonNull
                final HashMap<String, List<RealtimeDeparture>> departuresByStop;

                StopPlacesParser(@NonNull HashMap<String, List<RealtimeDeparture>> departuresByStop) {
                    super(1);
                    this.departuresByStop = departuresByStop;
                }

                @Override
                @SuppressWarnings({"unchecked", "unused"})
                public Object invoke(Object o) {
                    try {
                        JSONObject stopPlaceJson = (JSONObject)o;
                        // If two stop places carry the same id, the later one's departures
                        // overwrite the earlier in the map.
                        String stopId = stopPlaceJson.getString("id");
                        JSONArray estimatedCallsJsonArray = stopPlaceJson.getJSONArray("estimatedCalls");
                        // Each estimated call becomes one RealtimeDeparture tagged with this stop
                        // id.
                        List<RealtimeDeparture> departures = JsonUtilsKt.mapToList(estimatedCallsJsonArray, new DepartureParser(stopId));
                        departuresByStop.put(stopId, departures);
                        // Returns Unit rather than null, matching a Kotlin function that returns
                        // nothing.
                        return Unit.INSTANCE;
                    } catch (JSONException e) {
                        throw rethrow(e);
                    }
                }

                /**
                 * Builds one RealtimeDeparture from one estimatedCall object for a fixed stop id.
                 */
                static final class DepartureParser extends Lambda implements Function1 {

                    @NonNull
                    final String stopId;

                    DepartureParser(@NonNull String stopId) {
                        super(1);
                        this.stopId = stopId;
                    }

                    @Override
                    @SuppressWarnings("unused")
                    public Object invoke(Object o) {
                        try {
                            JSONObject it = (JSONObject)o;
                            // line.id, line.publicCode and destinationDisplay.frontText are
                            // required: if any is missing, getJSONObject or getString throws and
                            // the whole response parse stops.
                            JSONObject serviceJourneyJson = it.getJSONObject("serviceJourney");
                            JSONObject lineJson = serviceJourneyJson.getJSONObject("line");
                            String lineId = lineJson.getString("id");
                            String lineName = lineJson.getString("publicCode");
                            String destination = it.getJSONObject("destinationDisplay").getString("frontText");
                            // Departure times are optional; a missing value stays null below
                            // instead of being passed to parseIsoDateTime.
                            String aimedDepartureTime = JsonUtilsKt.getStringOrNull(it, "aimedDepartureTime");
                            String expectedDepartureTime = JsonUtilsKt.getStringOrNull(it, "expectedDepartureTime");
                            // isNull is true both when the key is absent and when it holds JSON
                            // null, so either case yields a null situations list rather than an
                            // empty one.
                            JSONArray situationsJson = it.isNull("situations") ? null : it.getJSONArray("situations");
                            List situations = situationsJson == null
                                    ? null
                                    : JsonUtilsKt.mapToListNotNull(situationsJson, RealtimeSituationParser.INSTANCE);
                            org.threeten.bp.LocalDateTime aimed = aimedDepartureTime == null ? null : DateFormats.parseIsoDateTime(aimedDepartureTime);
                            org.threeten.bp.LocalDateTime expected = expectedDepartureTime != null ? DateFormats.parseIsoDateTime(expectedDepartureTime) : null;
                            // realtime defaults to false only when the key is absent; a key
                            // holding JSON null still reaches getBoolean, which throws.
                            boolean realtime = it.has("realtime") ? it.getBoolean("realtime") : false;
                            return new RealtimeDeparture(
                                    stopId,
                                    lineId,
                                    lineName,
                                    destination,
                                    aimed,
                                    expected,
                                    realtime,
                                    situations
                            );
                        } catch (JSONException e) {
                            throw rethrow(e);
                        }
                    }
                }
            }
        }

        /**
         * Returns a new {"query": ..., "variables": ...} body without sending it. Stop and line
         * ids are copied in list order; empty lists give empty arrays, which still satisfy the
         * non-null [String!]! variable types.
         */
        @NonNull
        public static JSONObject buildFavouriteDeparturesQuery(
                @NonNull List<String> stopIds,
                @NonNull List<String> lineIds
        ) {
            try {
                JSONObject variables = new JSONObject();

                JSONArray stopIds2 = new JSONArray();
                for (String stopId : stopIds) {
                    stopIds2.put(stopId);
                }
                variables.put("stopPlaces", stopIds2);

                JSONArray lines2 = new JSONArray();
                for (String line : lineIds) {
                    lines2.put(line);
                }
                variables.put("lines", lines2);
                // Bound to numberOfDeparturesPerLineAndDestinationDisplay, so each line and
                // destination pair gets at most 10 calls, inside the overall cap of 500 set in the
                // query text.
                variables.put("numDepartures", 10);

                JSONObject body = new JSONObject();
                // The query returns data.stopPlaces, the shape DeparturesRequest reads, and
                // selects every field DepartureParser reads; whiteListed limits the estimated
                // calls to the lines in $lines.
                body.put("query", "query favouriteDepartures(\n"
                        + "  $stopPlaces:[String!]!,\n"
                        + "  $lines:[String!]!,\n"
                        + "  $numDepartures:Int!\n"
                        + "){\n"
                        + "  stopPlaces(ids: $stopPlaces) {\n"
                        + "    id\n"
                        + "    name\n"
                        + "    estimatedCalls(\n"
                        + "      timeRange:14400,\n"
                        + "      whiteListed:{lines:$lines},\n"
                        + "      numberOfDeparturesPerLineAndDestinationDisplay:$numDepartures,\n"
                        + "      numberOfDepartures:500\n"
                        + "    ){\n"
                        + "      quay{id, publicCode}\n"
                        + "      serviceJourney{line{id, publicCode, presentation{colour, textColour}}}\n"
                        + "      destinationDisplay{frontText}\n"
                        + "      aimedDepartureTime\n"
                        + "      expectedDepartureTime\n"
                        + "      realtime\n"
                        + "      situations{\n"
                        + "           situationNumber\n"
                        + "           summary {\n"
                        + "               value\n"
                        + "               language\n"
                        + "           }\n"
                        + "           description {\n"
                        + "               value\n"
                        + "               language\n"
                        + "           }\n"
                        + "           advice {\n"
                        + "               value\n"
                        + "               language\n"
                        + "           }\n"
                        + "           validityPeriod {\n"
                        + "               startTime\n"
                        + "               endTime\n"
                        + "           }\n"
                        + "        }\n"
                        + "    }\n"
                        + "  }\n"
                        + "}");

                body.put("variables", variables);
                return body;

            } catch (JSONException e) {
                // Converts the checked JSONException into an undeclared throw so the method
                // signature stays free of it.
                throw rethrow(e);
            }
        }

        /**
         * Adds one favorite per estimated call of the returned stop place to the favorites list.
         */
        public static final class FavoritesRequest extends GraphqlRequest {

            @NonNull
            final Context context;

            /**
             * Caller-owned output list; entries are only appended, never cleared, so handling a
             * second response adds to the first.
             */
            @NonNull
            final ArrayList<RealtimeFavorite> favorites;

            public FavoritesRequest(
                    @NonNull Context context,
                    @NonNull ArrayList<RealtimeFavorite> favorites
            ) {
                super(context, "journey-planner/v2/graphql");
                this.context = context;
                this.favorites = favorites;
            }

            @Override
            protected void onResponse(@NonNull String json) throws JSONException {
                JSONObject root = new JSONObject(json);
                JSONObject data = root.getJSONObject("data");
                // Expects one stopPlace object; getDouble throws JSONException when latitude or
                // longitude is missing or not numeric.
                JSONObject stopPlaceJsonObject = data.getJSONObject("stopPlace");

                String stopId = stopPlaceJsonObject.getString("id");
                String stopName = stopPlaceJsonObject.getString("name");
                double latitude = stopPlaceJsonObject.getDouble("latitude");
                double longitude = stopPlaceJsonObject.getDouble("longitude");

                JSONArray estimatedCallsJsonArray =
                        stopPlaceJsonObject.getJSONArray("estimatedCalls");

                // The returned list is discarded; the favorites are gathered by FavoriteParser
                // adding to the shared list.
                JsonUtilsKt.mapToList(estimatedCallsJsonArray, new FavoriteParser(favorites, stopId, stopName, latitude, longitude));
            }

            /**
             * Holds the stop's shared values so each estimated call can be turned into a favorite
             * with the same stop id, name and coordinates.
             */
            static final class FavoriteParser extends Lambda implements Function1 {

                @NonNull
                final ArrayList<RealtimeFavorite> favorites;

                @NonNull
                final String stopId;

                @NonNull
                final String stopName;

                final double latitude;

                final double longitude;

                FavoriteParser(
                        @NonNull ArrayList<RealtimeFavorite> favorites,
                        @NonNull String stopId,
                        @NonNull String stopName,
                        double latitude,
                        double longitude
                ) {
                    super(1);
                    this.favorites = favorites;
                    this.stopId = stopId;
                    this.stopName = stopName;
                    this.latitude = latitude;
                    this.longitude = longitude;
                }

                @Override
                @SuppressWarnings("unchecked")
                public Object invoke(Object o) {
                    try {
                        JSONObject it = (JSONObject)o;
                        JSONObject lineJson = it.getJSONObject("serviceJourney").getJSONObject("line");
                        // The presentation object is required, but its colour and textColour may
                        // be missing and then become null.
                        JSONObject linePresentationJsonObject = lineJson.getJSONObject("presentation");
                        JSONObject destinationDisplayJson = it.getJSONObject("destinationDisplay");
                        String lineId = lineJson.getString("id");
                        String linePublicCode = lineJson.getString("publicCode");
                        String destination = destinationDisplayJson.getString("frontText");
                        String colour = JsonUtilsKt.getStringOrNull(linePresentationJsonObject, "colour");
                        String textColour = JsonUtilsKt.getStringOrNull(linePresentationJsonObject, "textColour");
                        // Coordinates are stored as text through String.valueOf, e.g. 59.91
                        // becomes "59.91"; the final false is the same for every favorite. The
                        // Boolean returned by add is the invoke result.
                        return favorites.add(
                                new RealtimeFavorite(
                                        stopId,
                                        stopName,
                                        lineId,
                                        linePublicCode,
                                        destination,
                                        colour,
                                        textColour,
                                        String.valueOf(latitude),
                                        String.valueOf(longitude),
                                        false));
                    } catch (JSONException e) {
                        throw rethrow(e);
                    }
                }
            }
        }
    }
}
