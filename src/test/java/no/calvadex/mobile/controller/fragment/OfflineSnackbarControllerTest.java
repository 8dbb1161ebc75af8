/*
 * Tests OfflineSnackbarController in a test host. showAfterDelay builds its snackbar on a
 * coordinator layout with the placer's id and hands it to the callback on the main thread.
 * Requests saved while offline are rebuilt from indexed bundle keys when the controller starts,
 * even in a view where no snackbar can be made.
 */
package no.calvadex.mobile.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.akt.aktbillett.R;

/** The offline snackbar: the delayed loading snackbar, and requests saved while offline restored with the screen. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSnackbarControllerTest {

    @Test
    public void theDelayedSnackbarIsBuiltAndHandedOnOnTheUiThread() throws Exception {
        ControllerTestHost host = ControllerTestHost.start();
        CoordinatorLayout placer = new CoordinatorLayout(host.requireContext());
        // The controller looks for the coordinator layout by this id to attach the snackbar.
        placer.setId(R.id.snackbar_placer_coordinator_layout);
        ((ViewGroup) host.requireView()).addView(placer);
        Thread[] handedOnBy = new Thread[1];

        host.addController(new OfflineSnackbarController(host))
                .showAfterDelay(R.string.dialog_loading_spinner, snackbar -> handedOnBy[0] = Thread.currentThread());
        // Polls up to 200 times, 50 ms apart, idling the main looper until the delayed callback
        // has run.
        for (int i = 0; i < 200 && handedOnBy[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertSame(Looper.getMainLooper().getThread(), handedOnBy[0]);
    }

    @Test
    public void aSavedRequestIsRestoredWhereNoSnackbarCanBeShown() {
        // the host's plain view has no coordinator layout, so no snackbar can be made there
        ControllerTestHost host = ControllerTestHost.start();
        OfflineSnackbarController offline = host.addController(new OfflineSnackbarController(host));
        Bundle saved = new Bundle();
        // Saved requests use a count plus keys with an index suffix, starting at 0, for each
        // request's code and return bundle.
        saved.putInt("OfflineSnackbarController.size", 1);
        saved.putInt("OfflineSnackbarController.requestCode0", 4004);
        saved.putBundle("OfflineSnackbarController.returnPackage0", new Bundle());

        offline.onStart(saved);
        // The saved request code 4004 is the first key in the pending requests after onStart.
        assertEquals(4004, offline.pendingRequests.keyAt(0));
    }
}
