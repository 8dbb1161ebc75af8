/*
 * Drives the realtime favourites screens end to end against a local journey-planner HTTP server
 * and the mobile services server, both started fresh for each test. The list screen's stop search
 * opens the location picker. Its result is delivered by hand, which makes the list open the
 * new-favourite screen. Tapping a line there marks it as a favourite, and the list, once resumed,
 * shows it. The recursive panel lookup finds the favourite's row, by its text, on both screens.
 */
package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.SettingsScreens.open;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.shows;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.texts;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;


import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ListRealtimeFavoritesActivity;
import no.calvadex.mobile.activity.NewRealtimeFavoriteActivity;
import no.calvadex.mobile.activity.PickLocationActivity;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.view.module.RealtimeFavoritePanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.journeyplanner.JourneyPlannerServer;
import stubs.mobileservices.MobileServicesServer;

/**
 * Realtime favourites against the journey-planner stand-in: pick a stop, choose a line and
 * destination, see its next departures with the situation at the stop, and remove it again.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeFavoritesFlowTest {
    /**
     * Mobile services server, started before and stopped after each test.
     */
    private MobileServicesServer server;
    /**
     * Journey-planner server whose actual port is read back when the app is pointed at it.
     */
    private HttpServer planner;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Servers start before the app context is made, so the fresh app already sees the planner
        // address set on the next lines.
        server = ServicesTestSupport.startServer();
        planner = JourneyPlannerServer.start(0);
        // Builds a loopback base URL from the planner's bound port, ending in a slash.
        ServicesTestSupport.pointEnturAt("http://127.0.0.1:" + planner.getAddress().getPort() + "/");
        context = ServicesTestSupport.freshApp();
    }

    @After
    public void tearDown() throws Exception {
        // Settles first, so queued work still finds both servers running before they are stopped.
        SettingsScreens.settle();
        planner.stop(0);
        server.stop();
    }

    /**
     * Depth-first search for the first RealtimeFavoritePanel whose texts contain the given text. A
     * panel that does not match is still searched as a ViewGroup, and null means no such panel
     * anywhere under v.
     */
    private static RealtimeFavoritePanel panel(View v, String text) {
        if (v instanceof RealtimeFavoritePanel && texts(v).contains(text)) return (RealtimeFavoritePanel) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RealtimeFavoritePanel found = panel(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void favouriteIsAddedShownWithDeparturesAndRemoved() throws Exception {
        Intent start = ListRealtimeFavoritesFragment.createActivityIntent(context, Analytics.AnalyticsEvents.RealtimeFavoriteSource.MORE);
        org.robolectric.android.controller.ActivityController<ListRealtimeFavoritesActivity> screen =
                org.robolectric.Robolectric.buildActivity(ListRealtimeFavoritesActivity.class, start).setup();
        ListRealtimeFavoritesActivity list = screen.get();
        assertTrue("no card for no favourites", shows(list, list.getString(R.string.realtime_no_favorites_card_title)));
        list.findViewById(R.id.realtime_search_stops).performClick();
        // Keeps the picker's request intent, because receiveResult must be given that same intent
        // to route the answer.
        Intent pick = SettingsScreens.nextForResult(list, PickLocationActivity.class);

        // the stop picker answers with the stop the user chose
        Bundle stop = new Bundle();
        stop.putString("countyName", "Byen");
        stop.putString("stopId", "1001");
        stop.putString("stopName", "Sentrum stasjon");
        stop.putString("zoneName", "Sentrum");
        // The chosen stop travels as a Bundle under the extra key the list reads for a picked
        // stop.
        Shadows.shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("AbstractPickedZoneStop", stop));

        // Receiving the stop makes the list start the new-favourite screen for a result.
        Intent add = SettingsScreens.nextForResult(list, NewRealtimeFavoriteActivity.class);
        NewRealtimeFavoriteActivity lines = open(NewRealtimeFavoriteActivity.class, add);
        View root = lines.getWindow().getDecorView();
        // Lines load asynchronously, so this polls until a panel for the destination appears.
        assertTrue("no lines at the stop", waitFor(() -> panel(root, "Nordby senter") != null));
        panel(root, "Nordby senter").performClick();
        // Re-finds the panel on each poll and waits for its favourite flag to turn on after the
        // tap.
        assertTrue("not added", waitFor(() -> panel(root, "Nordby senter").getRealtimeFavorite().isFavorite));
        // back on the list, as Android brings it back
        screen.pause();
        // Delivers the result between pause and resume, as Android does, with no data intent.
        Shadows.shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        screen.resume();

        // the favourite with its next departures and the situation at the stop
        assertTrue(texts(list), shows(list, "Sentrum stasjon"));
        assertTrue(shows(list, "Nordby senter"));
        assertTrue("no situation", shows(list, "The stop has moved"));

        // On the list, tapping the favourite's panel removes it, and the next line waits until no
        // panel with that destination is left.
        panel(list.getWindow().getDecorView(), "Nordby senter").performClick();
        assertTrue("not removed", waitFor(() -> panel(list.getWindow().getDecorView(), "Nordby senter") == null));
    }
}
