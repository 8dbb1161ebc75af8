/*
 * Shows a persistent offline snackbar and parks requests that were started without a connection,
 * keyed by request code, until the network returns or the user swipes the snackbar away. A
 * receiver is built in onCreate, registered in onResume and unregistered in onStop. On reconnect
 * it replays every parked request to the fragment's onActivityResult with RESULT_OK and a
 * "returnPackage" extra, while a swipe replays them with RESULT_CANCELED. Parked requests survive
 * recreation through onSaveInstanceState and onStart, which shows the snackbar again. A delayed
 * snackbar with a caller-chosen message shares the same snackbar field, and snackbarShown tells
 * the two kinds apart.
 */
package no.calvadex.mobile.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.Timer;
import java.util.TimerTask;

import no.akt.aktbillett.R;
import no.calvadex.mobile.receiver.ConnectivityChangeReceiver;
import no.calvadex.mobile.loader.Callback;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.SnackbarUtils;

public final class OfflineSnackbarController extends BaseFragmentController {

    /**
     * The network state listener
     */
    private ConnectivityChangeReceiver connectivityReceiver;

    /**
     * Keyed by request code, so a second request with the same code replaces the first and only
     * its return data is replayed. SparseArray keeps its keys sorted, so replay and save run in
     * ascending code order.
     */
    SparseArray<PendingRequest> pendingRequests = new SparseArray<>();
    /**
     * The one snackbar this controller currently holds, either the delayed message or the offline
     * retry snackbar; creating either one overwrites the reference to the other.
     */
    Snackbar snackbar;
    private Timer delayTimer;
    /**
     * False only after showAfterDelay built the current snackbar, and createSnackbar sets it back
     * to true; dismissSnackbar reads it to dismiss only the delayed kind and leave the offline
     * retry snackbar up.
     */
    boolean snackbarShown = true;

    public OfflineSnackbarController(Fragment fragment) {
        super(fragment);
    }

    /**
     * The timer fires on its own thread after 1000 ms; the snackbar is built and shown on the UI
     * thread. Each call cancels the previous timer, so only the last message appears. A zero
     * messageResId shows nothing. -2 is Snackbar.LENGTH_INDEFINITE, so it stays until dismissed.
     */
    public void showAfterDelay(final int messageResId, final Callback<Snackbar> callback) {
        if (delayTimer != null) {
            delayTimer.cancel();
        }
        delayTimer = new Timer();
        delayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so it stops here if the fragment was
                // detached during the delay instead of touching a missing activity.
                if (fragment.getActivity() == null || !fragment.isAdded()) {
                    return;
                }

                if (messageResId == 0) {
                    return;
                }

                // Show the delayed snackbar
                fragment.getActivity().runOnUiThread(() -> {
                    snackbar = SnackbarUtils.makeSnackbar(getString(messageResId), fragment, -2);
                    snackbarShown = false;
                    if (snackbar != null) {
                        snackbar.show();
                        // The callback receives the snackbar only when it was actually created and
                        // shown.
                        if (callback != null)
                            callback.callback(snackbar);
                    }
                });
            }
        }, 1000);
    }

    /** The ticket view's names: dismissSnackbar, and showSnackbar for a retry. */
    public void hide() {
        dismissSnackbar();
    }

    public Snackbar createRetrySnackbar(int requestCode, Bundle returnData) {
        // Builds the snackbar but does not show it; the caller shows the returned instance, which
        // is null when the fragment has no activity.
        return showSnackbar(requestCode, returnData);
    }

    public void dismissSnackbar() {
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
        // Only the delayed-message snackbar is dismissed here; the offline retry snackbar and its
        // parked requests stay, so clearAll is needed to drop those as well.
        if (!snackbarShown && snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    public void clearAll() {
        dismissSnackbar();
        // After dismissSnackbar, any snackbar still held is the offline retry one. Dismissing it
        // from code is not a swipe, so the parked requests are dropped below without any cancel
        // result.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        pendingRequests.clear();
    }

    /**
     * Add an online request for the scenario when a click initiated whilst offline
     *
     * @param requestCode The request code for returning
     * @param returnData  Data to include when completing request
     */
    public Snackbar showSnackbar(int requestCode, Bundle returnData) {
        if (fragment.getActivity() == null) {
            // Without an activity nothing is parked and null is returned, so the request is never
            // replayed or cancelled later.
            return null;
        }
        snackbar = createSnackbar();
        pendingRequests.put(requestCode, new PendingRequest(returnData));

        return snackbar;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.connectivityReceiver = new ConnectivityChangeReceiver() {
            @Override
            public void onConnectivityChanged(boolean hasConnection) {
                // Only a reconnect with parked requests matters; the isAdded check keeps results
                // away from a fragment that has been removed.
                if (hasConnection && fragment.isAdded() && pendingRequests.size() != 0) {

                    if (snackbar != null) {
                        // A dismiss from code reports DISMISS_EVENT_MANUAL to the callback, not
                        // event 0, so the callback does not also cancel the requests completed
                        // here.
                        snackbar.dismiss();
                        snackbar = null;
                    }

                    for (int j = 0; j < pendingRequests.size(); j++) {
                        final int requestCode = pendingRequests.keyAt(j);
                        final PendingRequest pendingRequest = pendingRequests.valueAt(j);

                        fragment.onActivityResult(
                                requestCode, Activity.RESULT_OK,
                                new Intent()
                                        .putExtra("returnPackage", pendingRequest.returnBundle));
                    }
                    // Cleared after the loop, so every parked request is completed once and a
                    // later reconnect finds nothing to replay.
                    pendingRequests.clear();
                }
            }
        };
    }

    /**
     * Builds an indefinite snackbar with the offline body text and a settings action; the caller
     * decides when to show it.
     */
    private Snackbar createSnackbar() {
        Snackbar snackbar = SnackbarUtils.makeSnackbar(
                getString(R.string.dialog_offline_body),
                fragment, -2);
        snackbarShown = true;

        if (snackbar != null) {
            snackbar.setAction(
                    R.string.view_settings,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the system internet settings. Tapping the action dismisses the
                            // snackbar with DISMISS_EVENT_ACTION, so the parked requests stay.
                            openSettings(view);
                        }
                    });
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    b(event);
                }

                public void b(int event) {
                    // Dismissed without reconnecting: report every pending request as cancelled
                    if (event == 0) {
                        // Clearing the shared field keeps onResume from showing a snackbar the
                        // user swiped away.
                        OfflineSnackbarController.this.snackbar = null;

                        for (int j = 0; j < pendingRequests.size(); j++) {
                            final int requestCode = pendingRequests.keyAt(j);
                            final PendingRequest pendingRequest = pendingRequests.valueAt(j);

                            fragment.onActivityResult(
                                    requestCode, Activity.RESULT_CANCELED,
                                    new Intent()
                                            .putExtra("returnPackage", pendingRequest.returnBundle));
                        }
                        pendingRequests.clear();
                    }
                }
            });
        }
        return snackbar;
    }

    private void openSettings(View view) {
        Locales.openInternetSettings(fragment.getActivity());
    }

    @Override
    public void onStart(Bundle bundle) {
        // Reads the keys written by onSaveInstanceState; with size 2 it reads
        // requestCode0/returnPackage0 and then requestCode1/returnPackage1.
        if (bundle != null && bundle.containsKey("OfflineSnackbarController.size")) {
            int size = bundle.getInt("OfflineSnackbarController.size");
            for (int i = 0; i < size; i++) {
                int requestCode = bundle.getInt("OfflineSnackbarController.requestCode" + i);
                Bundle returnBundle = bundle.getBundle("OfflineSnackbarController.returnPackage" + i);

                pendingRequests.put(requestCode, new PendingRequest(returnBundle));
            }
            // The snackbar is rebuilt and shown only when something was restored, since it exists
            // to hold those requests.
            if (size > 0) {
                snackbar = createSnackbar();
                if (snackbar != null) {
                    snackbar.show();
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Paired with the registration in onResume, so a stopped fragment receives no connectivity
        // events.
        unregisterReceiver(this.connectivityReceiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        registerReceiver(this.connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResume();
        // Shows again whichever snackbar is still held but not on screen.
        if (snackbar != null && !snackbar.isShown()) {
            snackbar.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // If there is a pending online request, save code and bundle
        if (pendingRequests.size() == 0) {
            return;
        }

        SparseArray<Bundle> saveRequests = new SparseArray<>();

        for (int i = 0; i < pendingRequests.size(); i++) {
            PendingRequest request = pendingRequests.valueAt(i);
            // isActive is final and set true in the only constructor, so every parked request is
            // copied.
            if (request.isActive) {
                saveRequests.put(pendingRequests.keyAt(i), request.returnBundle);
            }
        }

        // The count comes from the filtered copy, so the indexed keys below run from 0 to size-1
        // without gaps, which is what the loop in onStart expects.
        outState.putInt("OfflineSnackbarController.size", saveRequests.size());

        for (int i = 0; i < saveRequests.size(); i++) {
            int requestCode = saveRequests.keyAt(i);
            Bundle returnBundle = saveRequests.valueAt(i);

            outState.putInt("OfflineSnackbarController.requestCode" + i, requestCode);
            outState.putBundle("OfflineSnackbarController.returnPackage" + i, returnBundle);
        }
    }

    /**
     * Return data for one parked request, handed back as the "returnPackage" extra on completion
     * or cancellation.
     */
    final class PendingRequest {

        final Bundle returnBundle;
        final boolean isActive;

        public PendingRequest(Bundle returnBundle) {
            this.returnBundle = returnBundle;
            isActive = true;
        }
    }
}
