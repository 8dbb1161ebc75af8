/*
 * Seeds the app database with three realtime favourites, runs the favourite refresher against a
 * local journey planner HTTP server, and checks both the returned list and the rows left in the
 * database. setUp starts the server, points the app's Entur URL at it and resets the app's
 * database and cache, so each test starts from an empty favourites table; tearDown stops the
 * server. Database work and the refresh both run through onWorker, off the test thread.
 */
package no.calvadex.mobile.favorites;

import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.realtime.RealtimeDeparture;
import no.calvadex.mobile.model.room.RealtimeFavorite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.journeyplanner.JourneyPlannerServer;

/**
 * Refreshing realtime favourites against the journey planner: favourites at stops the planner no
 * longer knows are deleted, and each departure is attached to the favourite of its stop, line and
 * destination.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRefreshTest {
    private HttpServer planner;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back from the server's
        // address on the next line, so the URL can only be built after start.
        planner = JourneyPlannerServer.start(0);
        ServicesTestSupport.pointEnturAt("http://127.0.0.1:" + planner.getAddress().getPort() + "/");
        // freshApp lets go of the previous database instance, so the inserts below start from an
        // empty table.
        context = ServicesTestSupport.freshApp();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        planner.stop(0);
    }

    /**
     * Builds ids in the forms the test matches on: stop "1001" becomes "NSR:StopPlace:1001", and
     * the line name doubles as the tail of the line id. Coordinates are fixed because only stop,
     * line and destination matter here.
     */
    private static RealtimeFavorite favorite(String stop, String stopName, String line, String destination) {
        return new RealtimeFavorite("NSR:StopPlace:" + stop, stopName, "DEMO:Line:" + line, line, destination, "", "", "60.0", "10.0");
    }

    @Test
    public void unknownStopsAreDroppedAndDeparturesGoToTheirFavorite() throws Exception {
        RealtimeFavorite sentrum = favorite("1001", "Sentrum stasjon", "1", "Nordby senter");
        RealtimeFavorite torget = favorite("1002", "Torget", "1", "Nordby senter");
        // Stop 9999 is the one the planner is expected not to know; all three share line and
        // destination, so only the stop tells their departures apart.
        RealtimeFavorite gone = favorite("9999", "Nedlagt", "1", "Nordby senter");
        onWorker(() -> {
            AppDatabase db = AppDatabase.Companion.getInstance(context, null);
            db.favoriteDao().insert(sentrum);
            db.favoriteDao().insert(torget);
            db.favoriteDao().insert(gone);
            return null;
        });

        // The refresher's result is a Holder whose value is the refreshed list; the cast is
        // unchecked because the Holder is read with a wildcard.
        @SuppressWarnings("unchecked")
        List<RealtimeFavorite> refreshed = (List<RealtimeFavorite>) ((Holder<?>) onWorker(() -> FavoriteRefresher.instance.invoke(context))).value;

        List<String> stops = new ArrayList<>();
        for (RealtimeFavorite f : refreshed) {
            stops.add(f.stopId);
            // Each departure must match its favourite on stop, destination and line name, so a
            // departure attached to the wrong favourite fails here even when the counts are right.
            for (RealtimeDeparture d : f.departures) {
                assertEquals(f.stopId, d.stopId);
                assertEquals(f.destination, d.destination);
                assertEquals(f.lineName, d.lineName);
            }
        }
        assertEquals(2, refreshed.size());
        assertTrue(stops.contains("NSR:StopPlace:1001") && stops.contains("NSR:StopPlace:1002"));
        // Counting the database rows as well as the returned list shows the unknown stop's
        // favourite was deleted, not just left out of the result.
        assertEquals(2, (int) onWorker(() -> AppDatabase.Companion.getInstance(context, null).favoriteDao().getAll().size()));
    }
}
