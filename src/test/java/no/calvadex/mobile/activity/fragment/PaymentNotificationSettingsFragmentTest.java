/*
 * Tests the card-expiry notice settings screen. It opens the screen with no stored preference,
 * then with a stored day span that the picker does not offer. Each step changes the picker, then
 * idles the main looper, and then reads PaymentNotificationPreferences to see what the screen
 * stored.
 */
package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.PaymentNotificationSettingsActivity;
import no.calvadex.mobile.cloudbackup.PaymentNotificationPreferences;
import no.calvadex.mobile.util.FakeAndroidKeyStore;
import no.calvadex.mobile.view.module.RadioRow;
import no.calvadex.mobile.view.module.SwitchChoiceMinutes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 4, payment-card expiry notices: the settings screen stores whether and how many days ahead. */
@RunWith(RobolectricTestRunner.class)
public class PaymentNotificationSettingsFragmentTest {

    /**
     * The fake key store is installed before the activity is built and set up. The main looper is
     * then idled so that posted work has run before the picker is returned.
     */
    private static SwitchChoiceMinutes open() {
        FakeAndroidKeyStore.install();
        PaymentNotificationSettingsActivity activity = Robolectric.buildActivity(PaymentNotificationSettingsActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.minutes_picker);
    }

    /**
     * These helpers rely on the picker's child order: the switch at index 0 and the choice rows at
     * index 1. A change to that order breaks the casts.
     */
    private static Switch mainSwitch(SwitchChoiceMinutes picker) {
        return (Switch) picker.getChildAt(0);
    }

    private static ViewGroup choices(SwitchChoiceMinutes picker) {
        return (LinearLayout) picker.getChildAt(1);
    }

    @Test
    public void aNewUserGetsTheFirstChoiceSwitchedOnAndCanChangeIt() {
        Application app = RuntimeEnvironment.getApplication();
        SwitchChoiceMinutes picker = open();
        // nothing stored: on, with the first entry of the list (1440 minutes = 1 day)
        assertTrue(mainSwitch(picker).isChecked());
        assertEquals(3, choices(picker).getChildCount());
        // each choice reads e.g. "24 hours before", not "24 hours null"
        assertTrue(((RadioRow) choices(picker).getChildAt(0)).getRadioButton().getText().toString().endsWith(" " + app.getString(R.string.before)));
        assertEquals(1, PaymentNotificationPreferences.getPaymentNotificationDays(app));

        // The second row stores 3 days. The value is kept in days, while the picker works in
        // minutes, so 1440 minutes gives 1 day.
        choices(picker).getChildAt(1).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, PaymentNotificationPreferences.getPaymentNotificationDays(app));

        // Idling after each change lets the listener's write land before the preference is read.
        mainSwitch(picker).setChecked(false);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PaymentNotificationPreferences.isPaymentNotificationEnabled(app));
    }

    @Test
    public void aStoredSpanThatIsNotOfferedShowsTheNoticesOff() {
        Application app = RuntimeEnvironment.getApplication();
        // A stored span of 2 days matches none of the rows. The switch therefore shows off, yet
        // opening the screen leaves the stored enabled flag true.
        PaymentNotificationPreferences.setPaymentNotificationDays(app, 2);
        SwitchChoiceMinutes picker = open();
        assertFalse(mainSwitch(picker).isChecked());
        assertTrue(PaymentNotificationPreferences.isPaymentNotificationEnabled(app));
    }
}
