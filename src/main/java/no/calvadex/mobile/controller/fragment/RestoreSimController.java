/*
 * Checks that the device can start a SIM-based restore, then fetches country codes and reports the
 * outcome to the fragment through onActivityResult with request code 4061. startRestore stops with
 * a dialog and a cancelled 4061 when airplane mode is on. It does the same in the PROD environment
 * when the SIM is not ready or reports no country ISO. Otherwise
 * RegistrationRequests.requestCountryCodes runs with a FragmentRequestCallback. On success the
 * fragment gets RESULT_OK with the CountryCode bundle under "PCC". That callback is given request
 * code 4060, and a 4060 result arriving here either restarts the restore or reports a cancel.
 */
package no.calvadex.mobile.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import no.akt.aktbillett.R;
import no.calvadex.mobile.environment.Environment;
import no.calvadex.mobile.favorites.RegistrationRequests;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.phone.CountryCode;
import no.calvadex.mobile.request.callback.FragmentRequestCallback;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.DismissDialog;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

public final class RestoreSimController extends BaseFragmentController {
    private final ExceptionDialogHelper exceptionDialogHelper;

    private final OfflineSnackbarController requestFactory;

    private final SnackbarController ticketModel;

    public RestoreSimController(
            Fragment fragment,
            ExceptionDialogHelper exceptionDialogHelper,
            OfflineSnackbarController requestFactory,
            SnackbarController ticketModel) {
        super(fragment);
        this.exceptionDialogHelper = exceptionDialogHelper;
        this.requestFactory = requestFactory;
        this.ticketModel = ticketModel;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The log tag is shared with RestoreController's activity-result logging.
        Logger.logInfo("RestoreController", "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        // Other request codes go to the base controller. For 4060, only resultCode -1
        // (Activity.RESULT_OK) restarts the restore; any other result reports a cancel.
        if (requestCode != 4060) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            startRestore();
        } else {
            finishCancelled();
        }
    }

    public final void startRestore() {
        // Airplane mode is checked before the SIM, so with both problems only the airplane dialog
        // appears.
        if (Locales.isAirplaneModeOn(getContext())) {
            DialogText airplaneText = new DialogText()
                    .withTitle(getString(R.string.dialog_airplane_mode_title))
                    .withMessage(getString(R.string.dialog_airplane_mode_message));
            airplaneText.positiveText = getString(R.string.close);
            // The dialog uses request code 0, and the cancel is reported at once without waiting
            // for the dialog to close.
            DismissDialog.newInstance(airplaneText).showFor(fragment, 0);
            finishCancelled();
            return;
        }
        // Obtained through the base controller's getSystemService, then cast to TelephonyManager.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        Environment.Companion companion = Environment.companion;
        // SIM state 5 is TelephonyManager.SIM_STATE_READY
        if (Environment.current() == Environment.PROD && (telephonyManager.getSimState() != 5 || TextUtils.isEmpty(
                telephonyManager.getSimCountryIso()))) {
            // Reached only in PROD. A ready SIM with an empty country ISO still ends up here;
            // other environments skip straight to the request.
            DialogText missingSimText = new DialogText()
                    .withTitle(getString(R.string.dialog_missing_sim_card_title))
                    .withMessage(getString(R.string.dialog_missing_sim_card_message));
            missingSimText.positiveText = getString(R.string.close);
            DismissDialog.newInstance(missingSimText).showFor(fragment, 0);
            finishCancelled();
            return;
        }
        // The callback is built with the loading-spinner text and request code 4060; success is
        // handled in onSuccess below.
        RegistrationRequests.requestCountryCodes(this, new FragmentRequestCallback(requestFactory, exceptionDialogHelper, ticketModel, R.string.dialog_loading_spinner, 4060, null) {
            @Override
            public final <T> void onSuccess(T t) {
                // The generic result is cast to CountryCode, so a different result type would
                // throw ClassCastException here.
                CountryCode successItem = (CountryCode) t;
                Intent data = new Intent();
                data.putExtra("PCC", successItem.toBundle());
                fragment.onActivityResult(4061, -1, data);
            }
        });

    }
    /**
     * Tells the fragment the restore did not start: 4061 with RESULT_CANCELED and an empty intent.
     */
    private void finishCancelled() {
        fragment.onActivityResult(4061, Activity.RESULT_CANCELED, new Intent());
    }
}
