package no.calvadex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import no.calvadex.mobile.application.DataApplication;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.util.FakeAndroidKeyStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start as README's start command runs it: the application, the launcher with its database
 * and restored-backup check against the stand-in server, then the ticket list for a new user.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        stubs.mobileservices.MobileServicesServer services = stubs.mobileservices.MobileServicesServer.start(0);
        System.setProperty("app.servicesUrl", services.baseUrl());
        System.setProperty("app.apitaUrl", services.apitaUrl());
    }

    @Test
    public void newUserGoesFromTheLauncherToTheTicketList() throws Exception {
        FakeAndroidKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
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

        Robolectric.buildActivity(MainActivity.class, next).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
