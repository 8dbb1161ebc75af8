package no.calvadex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import no.akt.aktbillett.R;

import no.calvadex.mobile.application.DataApplication;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start as README's start command runs it: the application, the launcher with its database
 * and restored-backup check against the stand-in server, then the ticket list for a new user.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void newUserGoesFromTheLauncherToTheTicketList() throws Exception {
        ServicesTestSupport.startServer();
        Application app = (Application) ServicesTestSupport.freshApp();
        assertTrue(app instanceof DataApplication);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(LauncherActivity.class, main).setup();

        Intent next = null;
        // the check runs on a background thread and answers on the main looper
        for (int i = 0; i < 200 && next == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull("the launcher opened no screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("BOTTOM_SHEET_VISIBILITY", true));
        // the launcher replaces itself: new task, cleared
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // the server gave this install its instance
        assertFalse(InstanceNamePrefs.InstanceNamePrefsHelper.getInstanceName(app).isEmpty());

        // the main screen tells a new user that no tickets are on the device
        MainActivity mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView status = mainScreen.findViewById(R.id.status_txt);
        for (int i = 0; i < 100 && status.getVisibility() != View.VISIBLE; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(mainScreen.getString(R.string.no_valid_tickets_on_device), status.getText().toString());
        assertEquals(View.GONE, mainScreen.findViewById(R.id.purchase_list_grp).getVisibility());
    }
}
