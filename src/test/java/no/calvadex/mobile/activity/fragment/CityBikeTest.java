/*
 * Drives the city-bike screen against a local stub site. The test starts the stub, starts the app
 * as a new user through BuyFlow, and points the current environment's city-bike address at the
 * stub. It then taps the bottom-bar item, opens the screen that starts and answers its new-PIN
 * screen. It checks the address the web view loaded and fetches that page, then calls the web view
 * client's link handling directly for three kinds of link.
 */
package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.CityBikeActivity;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.environment.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.citybike.CityBikeServer;

/**
 * Job 6: the city bike page from the bottom bar. A new user makes a PIN, the page loads from the
 * city-bike URL with this install's details, and its custom-scheme links are handled by the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CityBikeTest {

    @Test
    public void thePageLoadsWithThisInstallAndItsAppLinksAreHandled() throws Exception {
        // The stub is started with 0 and the port is read back from its address, so the site URL
        // names the port it really listens on.
        String site = "http://127.0.0.1:" + CityBikeServer.start(0).getAddress().getPort() + "/";
        MainActivity main = BuyFlow.startMain();
        // Set by reflection after the app has started but before the bike screen opens, so the
        // page is asked from the stub.
        Field url = Environment.class.getDeclaredField("citybikeUrl");
        url.setAccessible(true);
        url.set(Environment.current(), site);

        main.findViewById(R.id.menu_citybike).performClick();
        Intent open = BuyFlow.nextStarted();
        assertEquals(CityBikeActivity.class.getName(), open.getComponent().getClassName());
        Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Activity bike = BuyFlow.open(open);
        // createPin reads the bike screen's next start-for-result, so it must come after the
        // screen is open.
        BuyFlow.createPin(bike, "1234");

        WebView web = bike.findViewById(R.id.cityBike_webView);
        String[] loaded = new String[1];
        // The array carries the address out of the lambda, and await runs the main looper until
        // the web view reports a load.
        assertTrue(BuyFlow.await(() -> (loaded[0] = Shadows.shadowOf(web).getLastLoadedUrl()) != null));
        assertTrue(loaded[0], loaded[0].startsWith(site + "?instanceId=") && loaded[0].contains("&paymentAdded=false"));
        String page;
        try (InputStream in = new URL(loaded[0]).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("kollektivkameratene://buyTicket") && page.contains("bolt://action/scooters"));

        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        // True means the client handled the link itself instead of letting the web view load it.
        assertTrue(client.shouldOverrideUrlLoading(web, "kollektivkameratene://buyTicket"));
        Intent buy = BuyFlow.nextForResult(bike).intent;
        assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getBooleanExtra("BOTTOM_SHEET_VISIBILITY", false));

        // an other app's link leaves the app; a link inside the site loads in the page
        assertTrue(client.shouldOverrideUrlLoading(web, "bolt://action/scooters"));
        Intent scooter = BuyFlow.nextStarted();
        assertEquals("bolt", scooter.getData().getScheme());
        // Empty loop that drains the queue of started activities, so the last check sees only what
        // the in-site link starts.
        while (Shadows.shadowOf(main.getApplication()).getNextStartedActivity() != null) {
            // what the links above started
        }
        // False: the web view loads a link inside the site, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, site + "help"));
        BuyFlow.idle();
        assertEquals(null, Shadows.shadowOf(main.getApplication()).getNextStartedActivity());
    }
}
