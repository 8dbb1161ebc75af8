/*
 * Tests of the journey-planner departures request. buildFavouriteDeparturesQuery builds a body
 * with a query and variables for the given stop and line ids. DeparturesRequest posts it and fills
 * a map from stop id to its departures. The first test checks the method, path and body of the
 * recorded request and the fields read from a one-call reply. The second checks that an HTTP 503
 * reply surfaces as an EndpointException with code 5018.
 */
package no.calvadex.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;



import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.realtime.RealtimeDeparture;

/** Journey-planner departures: the {query, variables} POST and how the reply is read. */
@RunWith(RobolectricTestRunner.class)
public class GraphqlRequestTest extends OnLocalServer {
    @Test
    public void departuresArePostedAndParsedPerStop() throws Exception {
        // A canned reply with one stop and one estimated call, queued before the request is made.
        server.reply(200, "{\"data\":{\"stopPlaces\":[{\"id\":\"NSR:StopPlace:1\",\"estimatedCalls\":[{"
                + "\"serviceJourney\":{\"line\":{\"id\":\"L:31\",\"publicCode\":\"31\"}},"
                + "\"destinationDisplay\":{\"frontText\":\"Centre\"},"
                + "\"aimedDepartureTime\":\"2024-05-01T10:00:00+0200\","
                + "\"expectedDepartureTime\":\"2024-05-01T10:02:00+0200\",\"realtime\":true}]}]}}");
        HashMap<String, List<RealtimeDeparture>> byStop = new HashMap<>();
        JSONObject body = GraphqlQueries.Factory.buildFavouriteDeparturesQuery(
                Arrays.asList("NSR:StopPlace:1"), Arrays.asList("L:31"));
        // The request writes its parsed departures into byStop instead of returning them.
        new GraphqlQueries.Factory.DeparturesRequest(context, byStop).execute(GraphqlRequest.Method.POST, body);

        LocalServer.Request r = server.last();
        assertEquals("POST", r.method);
        assertEquals("/journey-planner/v2/graphql", r.pathAndQuery);
        JSONObject sent = new JSONObject(r.body);
        assertTrue(sent.getString("query").contains("favouriteDepartures"));
        // The stop ids go in the stopPlaces array under variables, not inside the query text.
        assertEquals("NSR:StopPlace:1", sent.getJSONObject("variables").getJSONArray("stopPlaces").getString(0));

        RealtimeDeparture d = byStop.get("NSR:StopPlace:1").get(0);
        assertEquals("31", d.lineName);
        assertEquals("Centre", d.destination);
        // The hour read from the aimed time is 10, the time as written with its +0200 offset.
        assertEquals(10, d.aimedDepartureTime.getHour());
        assertTrue(d.isRealtime());
    }

    @Test
    public void aFailedReplyIsAnEndpointError() {
        server.reply(503, "busy");
        try {
            new GraphqlQueries.Factory.DeparturesRequest(context, new HashMap<>())
                    .execute(GraphqlRequest.Method.POST, new JSONObject());
            // Reached only if execute returned normally, which this test treats as a failure.
            fail();
        } catch (EndpointException e) {
            assertEquals(5018, e.code);
        }
    }
}
