/*
 * Opens PickDateActivity with a setup whose default start is two days from now and whose purchase
 * window runs from one to ten days from now. The tests feed date and time picker results straight
 * into the fragment's onActivityResult, with no picker screen involved. open builds and idles the
 * activity, and fragment finds the fragment by its tag. confirm presses the button and reads back
 * the time the activity returns. Each test compares that time with the window or the default.
 */
package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.PickDateActivity;
import no.calvadex.mobile.model.DateTimeDialogData;
import no.calvadex.mobile.model.SpecifiedDateTimesValidForPurchase;
import no.calvadex.mobile.model.ValidPeriods;
import no.calvadex.mobile.util.FakeAndroidKeyStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job 2, the start time: the date and time screen returns the picked time, kept inside the purchase window. */
@RunWith(RobolectricTestRunner.class)
public class PickDateFragmentTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static Calendar at(long millis) {
        // All calendars use one fixed zone, so the day and hour fields the tests set and compare
        // are read the same way everywhere.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Oslo"));
        c.setTimeInMillis(millis);
        return c;
    }

    /**
     * Taken once per test instance. JUnit 4 builds a new instance for each test, so each test gets
     * its own window around its own now.
     */
    private final long now = System.currentTimeMillis();
    private final Calendar earliest = at(now + DAY);
    private final Calendar latest = at(now + 10 * DAY);

    private PickDateActivity open() {
        FakeAndroidKeyStore.install();
        DateTimeDialogData setup = new DateTimeDialogData("Start", "Date", "Time", "Pick a start", "Use",
                at(now + 2 * DAY), new SpecifiedDateTimesValidForPurchase(new ValidPeriods(new SparseArray<>()), earliest, latest));
        Intent intent = PickDateFragment.createActivityIntent(RuntimeEnvironment.getApplication(), setup, "Valid for 24 hours");
        ActivityController<PickDateActivity> controller = Robolectric.buildActivity(PickDateActivity.class, intent).setup();
        // Idles the main looper so the fragment's posted setup has run before views or the
        // fragment are looked up.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static PickDateFragment fragment(PickDateActivity activity) {
        return (PickDateFragment) activity.getSupportFragmentManager().findFragmentByTag("single__secret");
    }

    private static long confirm(PickDateActivity activity) {
        activity.findViewById(R.id.confirmBtn).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The result must be OK and the activity finishing; a missing time extra would read as 0.
        return Shadows.shadowOf(activity).getResultIntent().getLongExtra(PickDateFragment.TIME, 0);
    }

    @Test
    public void showsTheSetupAndReturnsTheStartTime() {
        PickDateActivity activity = open();
        assertEquals("Pick a start", ((TextView) activity.findViewById(R.id.infoTxt)).getText().toString());
        assertEquals("Valid for 24 hours", ((TextView) activity.findViewById(R.id.extraInfoTxt)).getText().toString());
        assertEquals("Use", ((TextView) activity.findViewById(R.id.confirmBtn)).getText().toString());
        // With nothing picked, the returned time equals the default start exactly.
        assertEquals(now + 2 * DAY, confirm(activity));
    }

    @Test
    public void aPickedDateIsKeptInsideThePurchaseWindow() {
        PickDateActivity activity = open();
        // Thirty days out is twenty days past the latest allowed time. The check accepts any
        // result inside earliest to latest, not one particular bound.
        Calendar tooLate = at(now + 30 * DAY);
        Intent date = new Intent().putExtra("ry", tooLate.get(Calendar.YEAR))
                .putExtra("rm", tooLate.get(Calendar.MONTH)).putExtra("rd", tooLate.get(Calendar.DAY_OF_MONTH));
        fragment(activity).onActivityResult(3015, Activity.RESULT_OK, date);
        long picked = confirm(activity);
        assertTrue(picked >= earliest.getTimeInMillis() && picked <= latest.getTimeInMillis());
    }

    @Test
    public void aPickedTimeIsTakenAsChosenAndACancelledPickChangesNothing() {
        PickDateActivity activity = open();
        // The cancelled date pick comes first; the later time pick must still land on the
        // default's day.
        fragment(activity).onActivityResult(3015, Activity.RESULT_CANCELED, new Intent());
        fragment(activity).onActivityResult(3016, Activity.RESULT_OK, new Intent().putExtra("rhod", 7).putExtra("rm", 45));
        Calendar picked = at(confirm(activity));
        assertEquals(7, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, picked.get(Calendar.MINUTE));
        // The day is compared through at(), in the same zone as the default.
        assertEquals(at(now + 2 * DAY).get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
    }
}
