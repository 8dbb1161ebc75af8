/*
 * Tests BiometricAuthController in a test host fragment. Without consent, or on a device with no
 * biometric sensor, authenticate shows the password dialog. A biometric result goes back to the
 * host with request code 3004: OK with an Authentication that has an empty password, or CANCELED.
 */
package no.calvadex.mobile.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.dialog.PasswordDialogFragment;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.util.AlertInfo;

/** Biometric prompt or PIN: without consent or without a sensor the password dialog asks. */
@RunWith(RobolectricTestRunner.class)
public class BiometricAuthControllerTest {

    /**
     * Starts a new host for each call, sets the consent, then runs the pending fragment
     * transactions and the main looper so a dialog added by authenticate can be found.
     */
    private static boolean passwordDialogShownAfterAuthenticate(boolean consent) {
        ControllerTestHost host = ControllerTestHost.start();
        ConsentPrefs.ConsentPrefsHelper.setIaEnabled(host.requireContext(), consent);
        BiometricAuthController controller = host.addController(new BiometricAuthController(host));
        controller.authenticate(new AlertInfo("Confirm", "Confirm the purchase"));
        host.getParentFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return PasswordDialogFragment.Companion.findInstance(host.getParentFragmentManager()) != null;
    }

    @Test
    public void pinIsAskedWithoutConsentAndOnAHostWithoutSensor() {
        // Robolectric's device has no biometric sensor, so consent alone does not bring the prompt.
        assertFalse(BiometricAuthController.BiometricSupport.isAvailable(ControllerTestHost.start().requireContext()));
        assertTrue(passwordDialogShownAfterAuthenticate(false));
        assertTrue(passwordDialogShownAfterAuthenticate(true));
    }

    @Test
    public void biometricResultIsReportedUnder3004() {
        ControllerTestHost host = ControllerTestHost.start();
        BiometricAuthController controller = host.addController(new BiometricAuthController(host));

        // The result reaches the host's onActivityResult, which records the request code, result
        // code and data.
        BiometricAuthController.finishWithResult(controller, true);
        assertEquals(3004, host.lastRequestCode);
        assertEquals(Activity.RESULT_OK, host.lastResultCode);
        // A biometric success carries an Authentication under the extra "p" with an empty
        // password.
        Authentication auth = host.lastData.getParcelableExtra("p");
        assertNotNull(auth);
        assertEquals("", auth.password);

        // A failure sends RESULT_CANCELED under the same request code.
        BiometricAuthController.finishWithResult(controller, false);
        assertEquals(Activity.RESULT_CANCELED, host.lastResultCode);
    }
}
