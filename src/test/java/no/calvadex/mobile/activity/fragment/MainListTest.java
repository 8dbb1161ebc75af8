package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.MainActivity;

/**
 * Job 1 from the app's start: a new user's main list says there are no tickets on the device.
 * UNVERIFIED: written while the app did not build yet.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        stubs.mobileservices.MobileServicesServer server = stubs.mobileservices.MobileServicesServer.start(0);
        System.setProperty("app.servicesUrl", server.baseUrl());
        System.setProperty("app.apitaUrl", server.apitaUrl());
    }

    @Test
    public void aNewUserHasNoTicketsListed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.status_txt);
        for (int i = 0; i < 100 && status.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(main.getString(R.string.no_valid_tickets_on_device), status.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.purchase_list_grp).getVisibility());
    }
}
