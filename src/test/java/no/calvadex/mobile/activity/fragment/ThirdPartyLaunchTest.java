/*
 * Opens ThirdPartyLauncherActivity with a view intent for a buy link and checks what the screen
 * shows. launch starts a server, stores it in BuyFlow.server for the helpers, calls freshApp,
 * builds the activity with the link and runs the main looper. One test follows a valid link until
 * the ticket machine shows the stops, zones and zone count it carried; the other checks that a
 * link with another version or without a destination shows its error code.
 */
package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ThirdPartyLauncherActivity;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5, the third-party launch: another app opens aktbillett://buy?from=&to=&zones=&time=&version=
 * and the app shows the journey it got from the server; bad links end in codes 5023 and 5024.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLaunchTest {

    private static Activity launch(String query) throws Exception {
        BuyFlow.server = ServicesTestSupport.startServer();
        ServicesTestSupport.freshApp();
        // The query is appended as it is, so callers must encode it themselves, as the %20 in the
        // zone list shows.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("aktbillett://buy?" + query));
        Activity a = Robolectric.buildActivity(ThirdPartyLauncherActivity.class, link).setup().get();
        BuyFlow.idle();
        return a;
    }

    @Test
    public void theLinkShowsTheJourneyFromTheServer() throws Exception {
        // Seconds, one hour (3600 s) ahead of now.
        long time = System.currentTimeMillis() / 1000 + 3600;
        Activity screen = launch("from=1002&to=1003&zones=sentrum,%20nordby&time=" + time + "&version=1");
        TextView from = screen.findViewById(R.id.from_stop_txt);
        // await polls until the stop name appears; the dump of the view tree serves as the failure
        // message.
        assertTrue(BuyFlow.dump(screen.getWindow().getDecorView()), BuyFlow.await(() -> "Torget".contentEquals(from.getText())));
        assertEquals("Nordby skole", ((TextView) screen.findViewById(R.id.to_stop_txt)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.to_zone_txt)).getText().toString().endsWith("Nordby"));
        assertTrue(((TextView) screen.findViewById(R.id.start_time_txt)).getText().length() > 0);

        // the ticket types sold through links are listed; one opens the ticket machine filled in
        android.view.ViewGroup types = screen.findViewById(R.id.product_types_grp);
        assertTrue(BuyFlow.await(() -> types.getChildCount() == 1));
        assertTrue(BuyFlow.texts(types).contains("24-hour ticket"));
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        SettingsScreens.tap(types.getChildAt(0));
        Intent next = BuyFlow.nextStarted();
        assertEquals(no.calvadex.mobile.activity.TicketMachineActivity.class.getName(), next.getComponent().getClassName());
        // the launch's purchase goes with it: the machine loads it and shows the stops and zones filled in
        Activity machine = BuyFlow.open(next);
        assertTrue(BuyFlow.dump(machine.getWindow().getDecorView()),
                BuyFlow.await(() -> machine.findViewById(R.id.from_stop_grp) != null));
        assertEquals("Torget", ((TextView) machine.findViewById(R.id.from_stop_grp).findViewById(R.id.label_txt)).getText().toString());
        assertEquals("Nordby skole", ((TextView) machine.findViewById(R.id.to_stop_grp).findViewById(R.id.label_txt)).getText().toString());
        // The link listed two zones, so the zone count must read 2.
        assertTrue(BuyFlow.await(() -> BuyFlow.texts(machine.findViewById(R.id.number_of_zones_txt)).contains("2")));
        assertEquals("Sentrum", ((TextView) machine.findViewById(R.id.from_zone_grp).findViewById(R.id.label_txt)).getText().toString());
    }

    @Test
    public void anOtherVersionOrAMissingStopIsRefusedWithItsCode() throws Exception {
        // The text is read right after launch with no polling, so each error code must already be
        // shown once launch's idle has run.
        Activity newer = launch("from=1002&to=1003&zones=Sentrum&version=2");
        String shown = BuyFlow.texts(newer.getWindow().getDecorView());
        assertTrue(shown, shown.contains("5024"));

        Activity noTo = launch("from=1002&zones=Sentrum&version=1");
        shown = BuyFlow.texts(noTo.getWindow().getDecorView());
        assertTrue(shown, shown.contains("5023"));
    }
}
