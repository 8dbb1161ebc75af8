/*
 * Exercises the PIN settings under Robolectric, using the context and the server behind it from
 * the base class. newPin makes a PIN through the new-PIN screen and must run before anything that
 * needs a PIN. openFareLimit builds on it and unlocks the fare-limit screen by typing that PIN
 * into its dialog. The tests then check what the screens show and what PasswordPrefs,
 * FareLimitPrefs and ConsentPrefsHelper hold after each step. The biometric test also waits for
 * the server's answer before the switch turns on.
 */
package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.SettingsScreens.dialog;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.open;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.shows;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.type;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ChangeFareLimitPasswordActivity;
import no.calvadex.mobile.activity.ChangePasswordActivity;
import no.calvadex.mobile.activity.NewPasswordActivity;
import no.calvadex.mobile.activity.SettingsActivity;
import no.calvadex.mobile.base.FareLimitPrefs;
import no.calvadex.mobile.base.PasswordPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;


/** A new PIN, changing it (wrong current PIN first), the fare limit behind it and the biometric PIN, from the settings. */
@RunWith(RobolectricTestRunner.class)
public class PinSettingsTest extends NewUserOnStandIn {
    /**
     * Types the same PIN into both fields and presses the last child of the root layout as the
     * save button. It then asserts that the screen finishes with RESULT_OK, so two different PINs
     * would fail here.
     */
    private void newPin(String pin) throws Exception {
        NewPasswordActivity screen = open(NewPasswordActivity.class,
                NewPasswordFragment.createActivityIntent(context, NewPasswordFragment.PasswordMode.NEW_PASSWORD_PRIMARY));
        type(screen.getWindow().getDecorView(), R.id.new_password_edit, pin);
        type(screen.getWindow().getDecorView(), R.id.repeat_password_edit, pin);
        View root = screen.findViewById(R.id.focusable_layout_root);
        ((android.view.ViewGroup) root).getChildAt(((android.view.ViewGroup) root).getChildCount() - 1).performClick();
        assertTrue("the PIN was not saved", waitFor(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
    }

    @Test
    public void newPinIsChangedOnlyWithTheRightCurrentPin() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, SettingsFragment.createActivityIntent(context));
        // Before any PIN exists the security group is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.security_grp).getVisibility());

        newPin("1234");
        // A nonzero last-saved value is what marks a saved PIN.
        assertTrue(PasswordPrefs.getLastSaved(context) != 0);
        // Settings is opened again because the first instance was built before the PIN existed and
        // still hides the group.
        settings = open(SettingsActivity.class, SettingsFragment.createActivityIntent(context));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.security_grp).getVisibility());
        SettingsScreens.tap(settings.findViewById(R.id.change_password_pnl));
        // Only checks that the started intent is for ChangePasswordActivity. The screen is then
        // built with a null intent.
        SettingsScreens.nextStarted(ChangePasswordActivity.class);

        ChangePasswordActivity change = open(ChangePasswordActivity.class, null);
        View root = change.getWindow().getDecorView();
        // 9999 is not the saved 1234, so this first attempt must be refused.
        type(root, R.id.current_password_edit, "9999");
        type(root, R.id.new_password_edit, "5678");
        type(root, R.id.repeat_password_edit, "5678");
        change.findViewById(R.id.change_password_btn).performClick();
        assertTrue(shows(change, context.getString(R.string.wrong_current_password)));

        // Only the current PIN is retyped; the new and repeat fields still hold 5678 from the
        // refused attempt.
        type(root, R.id.current_password_edit, "1234");
        change.findViewById(R.id.change_password_btn).performClick();
        assertTrue("the PIN was not changed", waitFor(change::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(change).getResultCode());
    }

    /** The fare-limit screen, opened with the PIN a new user made. */
    private ActivityController<ChangeFareLimitPasswordActivity> openFareLimit() throws Exception {
        // The PIN dialog checks against a PIN, so one is made first.
        newPin("1234");
        ActivityController<ChangeFareLimitPasswordActivity> c = Robolectric.buildActivity(ChangeFareLimitPasswordActivity.class,
                ChangeFareLimitPasswordFragment.createActivityIntent(context)).setup();
        ChangeFareLimitPasswordActivity screen = c.get();
        // The screen opens behind a PIN dialog; its content stays hidden until 1234 is accepted.
        DialogFragment pin = dialog(screen);
        // no error text until a PIN is refused
        assertEquals(View.GONE, pin.getDialog().findViewById(R.id.error_txt).getVisibility());
        type(pin.getDialog().getWindow().getDecorView(), R.id.password_edit, "1234");
        SettingsScreens.ok(pin);
        assertTrue(waitFor(() -> screen.findViewById(R.id.content_grp).getVisibility() == View.VISIBLE));
        return c;
    }

    @Test
    public void leavingTheFareLimitScreenUntouchedKeepsTheLimit() throws Exception {
        int before = FareLimitPrefs.getFareLimitPassword(context);
        // Pausing without moving the seek bar must leave the stored limit as it was before the
        // screen opened.
        openFareLimit().pause();
        assertEquals(before, FareLimitPrefs.getFareLimitPassword(context));
    }

    @Test
    public void fareLimitIsSavedWhenLeavingAfterThePin() throws Exception {
        ActivityController<ChangeFareLimitPasswordActivity> c = openFareLimit();
        ChangeFareLimitPasswordActivity screen = c.get();
        SeekBar bar = screen.findViewById(R.id.nokSeekbar);
        // Progress 6 is set directly. The test does not fix the amount; it only requires that the
        // label shown and the stored limit agree.
        bar.setProgress(6);
        String shown = ((android.widget.TextView) screen.findViewById(R.id.nokTxt)).getText().toString();
        // Pausing the screen is what stores the limit.
        c.pause();
        int limit = FareLimitPrefs.getFareLimitPassword(context);
        assertTrue(shown + " / " + limit, shown.contains(String.valueOf(limit)));
        // Gives the server call time to answer and runs its callbacks. A refusal would roll the
        // stored value back, which the next check would catch.
        Thread.sleep(1000);
        SettingsScreens.idle();
        // the server took it, so it is not rolled back
        assertEquals(limit, FareLimitPrefs.getFareLimitPassword(context));
    }

    /**
     * Granting USE_BIOMETRIC and a manager that can authenticate makes the new-PIN screen enable
     * the biometric PIN together with the PIN.
     */
    @Test
    public void biometricPinIsSavedWithTheNewPinAndAgainFromTheSettings() throws Exception {
        // a phone with a fingerprint enrolled: the new-PIN screen offers the biometric PIN too
        org.robolectric.Shadows.shadowOf((android.app.Application) context.getApplicationContext())
                .grantPermissions(android.Manifest.permission.USE_BIOMETRIC);
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                context.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);
        newPin("1234");
        // The biometric flag is on right after newPin, with no step in the settings.
        assertTrue(no.calvadex.mobile.base.ConsentPrefs.ConsentPrefsHelper.isIaEnabled(context));
        SettingsActivity settings = open(SettingsActivity.class, SettingsFragment.createActivityIntent(context));
        no.calvadex.mobile.view.module.ClickableRow row = settings.findViewById(R.id.enable_bio_auth_pnl);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue(row.isSwitchChecked());

        // turned off on the phone, then on again with the PIN (a wrong one first)
        SettingsScreens.tap(row);
        assertEquals(false, no.calvadex.mobile.base.ConsentPrefs.ConsentPrefsHelper.isIaEnabled(context));
        // Turning it off took no PIN, but turning it on again opens a PIN dialog.
        SettingsScreens.tap(row);
        DialogFragment pin = dialog(settings);
        type(pin.getDialog().getWindow().getDecorView(), R.id.password_edit, "9999");
        SettingsScreens.ok(pin);
        // A wrong PIN closes the dialog, and a new one then shows the error.
        assertTrue(waitFor(() -> pin.getDialog() == null || !pin.getDialog().isShowing()));
        // The dialog is fetched again because the refused one is closed; the new instance carries
        // the "wrong" text.
        DialogFragment again = dialog(settings);
        assertTrue("wrong PIN not shown", waitFor(() -> SettingsScreens.texts(again.getDialog().getWindow().getDecorView()).contains("wrong")));
        assertEquals(false, no.calvadex.mobile.base.ConsentPrefs.ConsentPrefsHelper.isIaEnabled(context));

        type(again.getDialog().getWindow().getDecorView(), R.id.password_edit, "1234");
        SettingsScreens.ok(again);
        // the server took the biometric code: the switch is on
        assertTrue("biometrics not on", waitFor(() -> no.calvadex.mobile.base.ConsentPrefs.ConsentPrefsHelper.isIaEnabled(context)));
        // The switch follows the flag once the server has taken the code; it may lag, so it is
        // waited for too.
        assertTrue(waitFor(row::isSwitchChecked));
    }
}
