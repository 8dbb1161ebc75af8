/*
 * Runs a ticket restore through TicketForegroundService for a TicketFragment and reacts to the
 * messages the service sends back. startTransfer stores the TicketRequest in ticketMode, shows a
 * wait dialog, and binds to or starts the service. RestoreHandler then turns each SummaryMessage
 * into one of four outcomes: a summary screen, progress dialog updates, error handling, or a
 * lost-network snackbar. ticketMode is kept across instance state. onStart rebinds to a service
 * that is still running, so messages keep arriving after the controller is recreated. The binding
 * is dropped when a SUMMARY, EXCEPTION or LOST_NETWORK message arrives, and in onDestroy.
 */
package no.calvadex.mobile.controller.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.RestoreSummaryFragment;
import no.calvadex.mobile.activity.fragment.TicketFragment;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.ticket.PagingState;
import no.calvadex.mobile.service.ServiceClientMessenger;
import no.calvadex.mobile.service.ticket.SummaryMessage;
import no.calvadex.mobile.service.ticket.TicketForegroundService;
import no.calvadex.mobile.service.ticket.request.TicketRequest;
import no.calvadex.mobile.dialog.DateSettingsDialog;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.PasswordDialogFragment;
import no.calvadex.mobile.dialog.ProgressDialog;
import no.calvadex.mobile.dialog.WaitDialog;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.FragmentUtilsKt;
import no.calvadex.mobile.i.datetime.TextUtilsKt;

public class RestoreController extends BaseFragmentController {
    /**
     * The same object as the base fragment, kept with its TicketFragment type for isReady checks
     * and getErrorMessageReader.
     */
    final TicketFragment ticketFragment;

    private final ExceptionDialogHelper errorHandler;

    /**
     * The request in progress. It labels the dialogs and selects how code 200 is handled; it is
     * cleared after every EXCEPTION message and saved in onSaveInstanceState.
     */
    private TicketRequest ticketMode;
    private final OfflineSnackbarController resultDispatcher;

    private final SnackbarController restoreModel;

    /**
     * Non-null while bound. startTicketService uses it to choose between binding and starting the
     * service directly.
     */
    private ServiceClientMessenger serviceBinder;

    /**
     * Handler that receives messages from {@link TicketForegroundService}.
     */
    static final class RestoreHandler extends Handler {

        /**
         * Held weakly so that a pending message does not keep the controller alive; once the
         * reference is cleared, messages are dropped.
         */
        private final WeakReference<RestoreController> controller;

        private RestoreHandler(RestoreController controller) {
            this.controller = new WeakReference<>(controller);
        }

        @Override
        public final void handleMessage(Message value) {
            RestoreController controller;

            try {
                controller = this.controller.get();
            } catch (NullPointerException e) {
                Logger.logException("RestoreController", "Garbage collector cleaned up reference to fragment", e);
                return;
            }
            if (controller == null) {
                return;
            }
            // While the fragment is not ready, every message is dropped, including terminal ones.
            if (!FragmentUtilsKt.isReady(controller.ticketFragment)) {
                return;
            }
            SummaryMessage restoreMessage = SummaryMessage.fromMessage(value);
            if (restoreMessage == null) {
                Logger.logDebug("RestoreController", "Message sent from TicketForegroundService is unrecognized. What: " + value.what);
                return;
            }
            Logger.logInfo("RestoreController", "Got RestoreMessage: " + restoreMessage);
            // Every message except EXCEPTION closes an open password dialog. The EXCEPTION branch
            // decides for itself, because code 963 keeps the dialog open.
            if (restoreMessage != SummaryMessage.EXCEPTION) {
                PasswordDialogFragment.Companion companion = PasswordDialogFragment.Companion;
                PasswordDialogFragment passwordDialogFragment = PasswordDialogFragment.Companion.findInstance(controller.getParentManager());
                if (passwordDialogFragment != null) {
                    passwordDialogFragment.hideKeyboard();
                    passwordDialogFragment.dismissAllowingStateLoss();
                }
            }
            Bundle bundle = SummaryMessage.getBundle(value);
            switch (restoreMessage) {
                case SUMMARY:
                    // The service is unbound and both dialogs are closed before the summary
                    // activity opens with the "ReconstructSummary" bundle.
                    controller.stopTicketService();
                    controller.dismissDialogs();
                    controller.startActivity(RestoreSummaryFragment.createActivityIntent(controller.fragment.getActivity(), new PagingState(value.getData().getBundle("ReconstructSummary"))));
                    break;
                case DISPLAY_SPINNER:
                    controller.showTransferDialog();
                    break;
                case DISPLAY_PROGRESS_BAR:
                    // Example: pos 3 and tot 10 set the bar to 3 of 10 and format both numbers
                    // into the dialog message.
                    final int pos = bundle.getInt("pos");
                    final int tot = bundle.getInt("tot");
                    if (controller.ticketMode == null || !FragmentUtilsKt.isReady(controller.ticketFragment)) {
                        return;
                    }
                    // dismissProgress closes the WaitDialog spinner; a ProgressDialog already on
                    // screen is left for the in-place update below.
                    controller.dismissProgress();
                    AlertInfo alertInfo = new DialogText()
                            .withMessage(controller.getStringWithArgs(R.string.dialog_transferred_pos_out_of_progress, pos, tot))
                            .withTitle(controller.getStringWithArgs(R.string.dialog_transferring_from_progress, controller.ticketMode.getLabel()));
                    // An existing ProgressDialog is updated in place. A new one, with tot as its
                    // maximum, is shown only when none is found.
                    ProgressDialog transferProgressDialog = ProgressDialog.find(controller.getParentManager());
                    if (transferProgressDialog != null) {
                        Dialog dialog = transferProgressDialog.getDialog();
                        if (dialog != null) {
                            final ProgressBar progressBar = dialog.findViewById(R.id.progress_bar);
                            if (progressBar != null) {
                                progressBar.setMax(tot);
                                progressBar.setProgress(pos);
                            }
                        }
                        CharSequence charSequence = alertInfo.message;
                        Dialog currentDialog = transferProgressDialog.getDialog();
                        // The message text is only replaced when the shown dialog is an
                        // AlertDialog; the bar update above does not depend on this.
                        AlertDialog alertDialog = currentDialog instanceof AlertDialog ? (AlertDialog) currentDialog : null;
                        if (alertDialog == null) {
                            return;
                        }
                        alertDialog.setMessage(charSequence);
                        return;
                    }

                    ProgressDialog.newInstance(alertInfo, tot).showFor(controller.fragment, 3601);
                    return;
                case EXCEPTION:
                    controller.stopTicketService();
                    controller.dismissDialogs();
                    // The finally block clears ticketMode on every exit from this case, including
                    // the early returns.
                    try {
                        Exception exception = (Exception) bundle.getSerializable("exception");
                        if (!FragmentUtilsKt.isReady(controller.ticketFragment)) {
                            return;
                        }
                        ErrorMessageController errorMessageReader = controller.ticketFragment.getErrorMessageReader();
                        if (errorMessageReader == null) {
                            return;
                        }
                        // Server exceptions are handled by code below. Other exceptions are
                        // handled only while the fragment has an activity.
                        if (exception instanceof AppServerException) {
                            AppServerException appServerException = (AppServerException) exception;
                            int code = appServerException.code;
                            PasswordDialogFragment.Companion dialogCompanion = PasswordDialogFragment.Companion;
                            PasswordDialogFragment passwordDialog = PasswordDialogFragment.Companion.findInstance(controller.getParentManager());

                            // Code 963 with the password dialog open loads the server message into
                            // that dialog and leaves it on screen.
                            if (code == 963 && passwordDialog != null) {
                                errorMessageReader.loadMessage(appServerException, true, passwordDialog::updateTitleAndMessage);
                                return;
                            }
                            if (passwordDialog != null) {
                                passwordDialog.hideKeyboard();
                                passwordDialog.dismissAllowingStateLoss();
                            }
                            // Every server code below this point first needs a known ticketMode.
                            if (controller.ticketMode == null) {
                                Logger.logDebug("RestoreController", "Cannot handle exception, unknown mode");
                                return;
                            }
                            switch (code) {
                                case 200:
                                    // Only mode 2 forwards the exception to the fragment, as
                                    // result 4059 with the exception under "AppServerException".
                                    // Any other mode handles it silently.
                                    if (controller.ticketMode.mode != 2) {
                                        controller.errorHandler.handleExceptionSilently(appServerException);
                                        return;
                                    } else {
                                        Intent intent = new Intent();
                                        intent.putExtra("AppServerException", appServerException);
                                        controller.fragment.onActivityResult(4059, Activity.RESULT_OK, intent);
                                        return;
                                    }
                                case 50:
                                    controller.errorHandler.showSystemError(appServerException, false);
                                    return;
                                case 964:
                                    if (controller.ticketFragment.getErrorMessageReader() != null) {
                                        // The loaded message is passed to showRetryDialog together
                                        // with the exception's RetryAfter metadata.
                                        controller.ticketFragment.getErrorMessageReader().loadMessage(appServerException, true, dialogText -> controller.showRetryDialog(appServerException, dialogText));
                                        return;
                                    } else {
                                        return;
                                    }
                                case 911:
                                    // The loaded message opens the settings dialog with request
                                    // code 3011.
                                    errorMessageReader.loadMessage(appServerException, true, dialogText -> controller.showSettingsDialog(dialogText));
                                    return;
                                case 904:
                                    controller.errorHandler.showUpgradeRequired(false);
                                    return;
                                default:
                                    controller.errorHandler.handleExceptionSilently(appServerException);
                                    return;
                            }
                        } else if (controller.fragment.getActivity() != null) {
                            if (exception instanceof AppException) {
                                controller.errorHandler.handleExceptionSilently((AppException) exception);
                                return;
                            } else {
                                // Any exception that is not an AppException, including a missing
                                // one, gets a generic server-error toast.
                                Toast.makeText(controller.getContext(), R.string.exception_server_error, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    } finally {
                        controller.ticketMode = null;
                    }
                    return;
                case LOST_NETWORK:
                    controller.stopTicketService();
                    controller.dismissDialogs();
                    // The snackbar is created with request code 4054. onActivityResult restarts
                    // the transfer when 4054 comes back with RESULT_OK.
                    controller.restoreModel.setSnackbar(controller.resultDispatcher.showSnackbar(4054, null));
                    break;
            }
        }
    }

    public RestoreController(TicketFragment fragment, ExceptionDialogHelper errorHandler, OfflineSnackbarController resultDispatcher, SnackbarController restoreModel) {
        super(fragment);
        ticketFragment = fragment;
        this.errorHandler = errorHandler;
        this.resultDispatcher = resultDispatcher;
        this.restoreModel = restoreModel;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saved only while a request is in progress, so a 4054 retry after recreation still knows
        // which request to repeat.
        if (ticketMode != null) {
            outState.putBundle(TicketRequest.TAG, ticketMode.toBundle());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(TicketRequest.TAG)) {
            // Restores the request that onSaveInstanceState stored under TicketRequest.TAG.
            ticketMode = TicketRequest.fromBundle(savedInstanceState.getBundle(TicketRequest.TAG));
        }
    }

    public final void startTransfer(TicketRequest ticketRequest) {
        // ticketMode must be set before showTransferDialog, because that method returns early when
        // it is null.
        this.ticketMode = ticketRequest;
        showTransferDialog();
        Intent intent = TicketForegroundService.createRestoreIntent(this.getContext(), this.ticketMode);
        startTicketService(intent);

    }
    /**
     * The first call binds with a new RestoreHandler and passes the intent to
     * ServiceClientMessenger.bind. Later calls start the service directly. When already bound, a
     * null intent, as onStart passes, does nothing.
     */
    private void startTicketService(Intent intent) {
        if (serviceBinder == null) {
            serviceBinder = ServiceClientMessenger.bind(new RestoreHandler(this), getContext(), this.getClass().getName(), TicketForegroundService.class, intent);
        } else if (intent != null) {
            ContextCompat.startForegroundService(fragment.getActivity(), intent);
        }
    }

    /**
     * Unbinding and clearing serviceBinder lets the next startTicketService bind again with a
     * fresh handler.
     */
    private void stopTicketService() {
        if (serviceBinder != null) {
            serviceBinder.unbind(this.getContext());
            serviceBinder = null;
        }
    }

    /**
     * Does nothing without a ticketMode. Otherwise it closes both dialogs first, then shows a
     * WaitDialog labelled with the request and request code 3407.
     */
    private void showTransferDialog() {
        if (ticketMode == null) {
            return;
        }
        dismissDialogs();
        WaitDialog.WaitDialogFactory companion = WaitDialog.Companion;
        WaitDialog.WaitDialogFactory.newInstance(getStringWithArgs(R.string.dialog_transferring_from_spinner, ticketMode.getLabel())).showFor(fragment, 3407);
    }

    private void showSettingsDialog(DialogText dialogText) {
        // Works on a copy of the loaded text, then sets its button labels to "view settings" and
        // "close".
        DialogText alertInfo = new DialogText(dialogText);
        alertInfo.positiveText = getString(R.string.view_settings);
        alertInfo.negativeText = getString(R.string.close);
        DateSettingsDialog.newDateSettingsInstance(alertInfo).showFor(fragment, 3011);
    }

    private void showRetryDialog(AppServerException exception, DialogText dialogText) {
        // The RetryAfter metadata is parsed by parseMillisOrNow and stored with the dialog text
        // through PasswordPrefs before the create-password dialog opens.
        long retryAfter = TextUtilsKt.parseMillisOrNow(exception.metadata.get("RetryAfter"));
        PasswordPrefs.setUnblockPaymentCard(fragment.getActivity(), dialogText, retryAfter);
        errorHandler.showCreatePasswordDialog();
    }

    /**
     * Closes both dialog kinds. Each helper does nothing while the ticket fragment is not ready.
     */
    private void dismissDialogs() {
        this.dismissSpinner();
        this.dismissProgress();
    }

    /**
     * Despite its name, this closes a ProgressDialog, the bar dialog.
     */
    private void dismissSpinner() {
        if (!FragmentUtilsKt.isReady(ticketFragment)) {
            return;
        }
        ProgressDialog spinner = ProgressDialog.find(this.getParentManager());
        if (spinner != null) {
            spinner.dismissAllowingStateLoss();
        }
    }

    /**
     * Despite its name, this closes the WaitDialog spinner.
     */
    private void dismissProgress() {
        if (!FragmentUtilsKt.isReady(ticketFragment)) {
            return;
        }
        WaitDialog.WaitDialogFactory companion = WaitDialog.Companion;
        WaitDialog progressDialog = WaitDialog.WaitDialogFactory.find(this.getParentManager());
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("RestoreController", "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        // 4054 comes from the lost-network snackbar. RESULT_OK repeats the kept request; any other
        // result does nothing. All other codes go to the base controller.
        if (requestCode == 4054) {
            if (resultCode == Activity.RESULT_OK) {
                if (ticketMode != null) {
                    this.startTransfer(ticketMode);
                } else {
                    Logger.logDebug("RestoreController", "Cannot restore. Mode not found.");
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public final void onDestroy() {
        this.stopTicketService();
        super.onDestroy();
    }

    @Override
    public final void onStart(Bundle savedInstanceState) {
        // Rebinds without an intent, so a restore started before recreation keeps reporting to
        // this controller.
        if (TicketForegroundService.isServiceRunning(fragment.getActivity())) {
            startTicketService((Intent) null);
        }

        super.onStart(savedInstanceState);
    }
}
