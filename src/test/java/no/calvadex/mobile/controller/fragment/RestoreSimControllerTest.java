/*
 * Checks that RestoreSimController gives up a restore by phone when the device cannot report its
 * SIM. Two fresh hosts run startRestore, and both are expected to record request code 4061 with
 * RESULT_CANCELED.
 */
package no.calvadex.mobile.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.model.SnackbarController;

/** Restore by phone: the SIM's country code is fetched only when the device can answer. */
@RunWith(RobolectricTestRunner.class)
public class RestoreSimControllerTest {

    /**
     * Wires the controller to the host with its dialog helper and snackbars and registers it
     * through addController.
     */
    private static RestoreSimController controller(ControllerTestHost host) {
        ExceptionDialogHelper dialogs = new ExceptionDialogHelper(host, new ErrorMessageController(host.requireContext(), "test"));
        return host.addController(new RestoreSimController(host, dialogs, new OfflineSnackbarController(host), new SnackbarController()));
    }

    @Test
    public void airplaneModeOrMissingSimCancelsTheRestore() {
        ControllerTestHost host = ControllerTestHost.start();
        // Airplane mode is switched on through the global settings; no SIM state is set for this
        // case.
        Settings.Global.putInt(host.requireContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        controller(host).startRestore();
        assertEquals(4061, host.lastRequestCode);
        assertEquals(Activity.RESULT_CANCELED, host.lastResultCode);

        ControllerTestHost noSim = ControllerTestHost.start();
        // Airplane mode is set off explicitly, so the cancel here comes from the absent SIM and
        // not from the setting left on above.
        Settings.Global.putInt(noSim.requireContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        TelephonyManager telephony = (TelephonyManager) noSim.requireContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's TelephonyManager shadow reports that no SIM is present.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        controller(noSim).startRestore();
        assertEquals(4061, noSim.lastRequestCode);
        assertEquals(Activity.RESULT_CANCELED, noSim.lastResultCode);
    }
}
