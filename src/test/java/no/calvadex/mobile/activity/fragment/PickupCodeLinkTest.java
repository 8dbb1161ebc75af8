package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.EnterPickupCodeActivity;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.favorites.ServicesTestSupport;

/**
 * Job 3 from the app's start: a pickup-code link opens the code screen with the code filled in,
 * the code is looked up on the stub server, and a code it does not know (201) is marked not found.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupCodeLinkTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Also when another test class has loaded Environment (and pointed it elsewhere) before.
        ServicesTestSupport.startServer();
    }

    @Before
    public void freshApp() {
        // The app's database opens with a key from the Android key store, which the JVM lacks.
        ServicesTestSupport.freshApp();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void anUnknownCodeFromALinkIsMarkedNotFound() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.invalid/p/ABC-DEFG"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(EnterPickupCodeActivity.class.getName(), next.getComponent().getClassName());

        EnterPickupCodeActivity enter = Robolectric.buildActivity(EnterPickupCodeActivity.class, next).setup().get();
        TextView error = enter.findViewById(R.id.error_txt);
        idleUntil(() -> error.getText().length() > 0);
        assertEquals(enter.getString(R.string.ticket_not_found), error.getText().toString());
    }

    @Test
    public void aLinkOpensTheCodeScreenOnceWhenTheMainScreenIsRecreated() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.invalid/p/ABC-DEFG"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertNotNull(shadowOf(main.get()).getNextStartedActivity());
        main.recreate(); // e.g. the phone is turned
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
