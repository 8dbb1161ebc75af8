/*
 * Turns AppException errors into dialogs and toasts for a host fragment. For most errors the
 * ErrorMessageController loads dialog text through a callback, and that callback picks a
 * MessageDialog, ConfirmDialog, DismissDialog or Toast; the upgrade and create-password prompts
 * build their text from string resources instead. Dialogs are shown for the fragment under a
 * request code, and onActivityResult handles three of the codes issued here: returning to
 * MainActivity when a throwToFront flag comes back, calling Locales.openPlayStoreListing after an
 * accepted upgrade prompt, and starting the password-reset screen after the create-password
 * prompt. Many public methods are alternate names that forward to a few handlers, and
 * handleExceptionWithDefaults decides whether a request code is kept. Without an
 * ErrorMessageController, every method that loads a message returns without showing anything.
 */
package no.calvadex.mobile.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.activity.fragment.NewPasswordFragment;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.dialog.ConfirmDialog;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.DismissDialog;
import no.calvadex.mobile.dialog.MessageDialog;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Helper controller for showing dialogs for exceptions.
 */
public final class ExceptionDialogHelper extends BaseFragmentController {

    private static final String TAG = ExceptionDialogHelper.class.getName();

    public static final class Companion {
        private Companion() {
        }

        /** The factory name CityBikeFragment uses for the constructor. */
        public ExceptionDialogHelper makeNew(Fragment fragment, ErrorMessageController errorMessageReader) {
            return new ExceptionDialogHelper(fragment, errorMessageReader);
        }
    }

    /**
     * Shared factory instance; makeNew only calls the constructor.
     */
    public static final Companion Companion = new Companion();
    /**
     * May be null; showSystemError, showSystemErrorToFront, handleException and showExceptionToast
     * all check it before loading a message.
     */
    private final ErrorMessageController errorMessageReader;

    public ExceptionDialogHelper(Fragment fragment, ErrorMessageController errorMessageReader) {
        super((Fragment)fragment);
        this.errorMessageReader = errorMessageReader;
    }

    public final void showSystemError(AppServerException exception, boolean throwToFront) {
        if (this.errorMessageReader == null) {
            return;
        }
        this.errorMessageReader.loadMessage((AppException)exception, true, dialogText -> {
            // A MessageDialog is shown only when the parent manager does not already hold one, so
            // repeated server errors do not stack dialogs.
            if (MessageDialog.find(this.getParentManager()) == null) {
                MessageDialog.newInstance((AlertInfo)dialogText, throwToFront).showFor(this.fragment, 3009);
            }
        });
    }

    public final void showSystemErrorToFront(AppServerException exception, boolean throwToFront) {
        ErrorMessageController errorMessageController = this.errorMessageReader;
        if (errorMessageController == null) {
            return;
        }
        errorMessageController.loadMessage((AppException)exception, true, dialogText -> {
            Bundle bundle = new Bundle();
            // The flag travels in the dialog's return bundle so that onActivityResult can read it
            // back under request code 3021 and decide whether to restart MainActivity.
            bundle.putBoolean("throwToFront", throwToFront);
            DismissDialog.newInstance(dialogText).withReturnBundle(bundle).showFor(this.fragment, 3021);
        });
    }

    public final void showUpgradeRequired(boolean throwToFront) {
        Bundle extras = new Bundle();
        // Same throwToFront return bundle as showSystemErrorToFront, read back under request code
        // 3024.
        extras.putBoolean("throwToFront", throwToFront);
        // The message string is formatted with the app name as its argument.
        DialogText dialogText = new DialogText().withTitle((CharSequence) this.getString(R.string.dialog_upgrade_required_title)).withMessage((CharSequence) this.getStringWithArgs(R.string.dialog_upgrade_required, new Object[]{this.getString(R.string.app_name)}));
        dialogText.positiveText = (CharSequence) this.getString(R.string.upgrade_positive);
        dialogText.negativeText = (CharSequence) this.getString(R.string.not_now);
        ConfirmDialog.newInstance(dialogText).withReturnBundle(extras).showFor(this.fragment, 3024);
    }

    public final void showCreatePasswordDialog() {
        // No return bundle is attached; onActivityResult only needs the result code for 3027.
        DialogText dialogText = new DialogText(PasswordPrefs.getUnblockPaymentCardText((Context)fragment.getActivity()));
        dialogText.positiveText = (CharSequence)this.getString(R.string.create_password);
        dialogText.negativeText = (CharSequence)this.getString(R.string.close);
        ConfirmDialog.newInstance(dialogText).showFor(this.fragment, 3027);
    }

    /**
     * Bit 2 of n2 clears the request code to 0. Example: 6 & 2 = 2, so the code becomes 0; 4 & 2 =
     * 0, so the code is kept. No other bit is read, and resultBundle is always null here.
     */
    public static void handleExceptionWithDefaults(ExceptionDialogHelper exceptionDialogHelper, AppException appException, int n, int n2) {
        if ((n2 & 2) != 0) {
            n = 0;
        }
        exceptionDialogHelper.handleException(appException, n, null);
    }

    public final void handleException(AppException exception, int requestCode, Bundle resultBundle) {
        if (this.errorMessageReader == null) {
            return;
        }
        this.errorMessageReader.loadMessage(exception, true, dialogText -> {
            Fragment fragment = this.fragment;
            // Checked inside the callback because the message can arrive after the fragment has
            // left its activity; then nothing is shown.
            if (fragment.isAdded()) {
                // A ConfirmDialog is used only for a retryable exception with a nonzero request
                // code, so the user's choice comes back to the fragment under that code together
                // with resultBundle.
                if (exception.isRetryable() && requestCode != 0) {
                    ConfirmDialog.newInstance(dialogText).withReturnBundle(resultBundle).showFor(this.fragment, requestCode);
                } else {
                    // When the loaded text carries the retry label, it is swapped for the close
                    // label, because this branch shows a DismissDialog rather than a retry choice.
                    if (Objects.equals((Object)dialogText.positiveText, (Object)this.getString(R.string.dialog_retry_okbtn))) {
                        dialogText.positiveText = (CharSequence)this.getString(R.string.close);
                    }
                    DismissDialog.newInstance(dialogText).withReturnBundle(resultBundle).showFor(this.fragment, requestCode);
                }
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "Got request code " + requestCode + ". Result code: " + resultCode);
        switch (requestCode) {
            case 3021: 
            case 3024: {
                Bundle bundle;
                // Missing data, a missing returnPackage bundle or a missing key all count as
                // false.
                boolean throwToFront = data != null && (bundle = data.getBundleExtra("returnPackage")) != null && bundle.getBoolean("throwToFront", false);
                if (throwToFront) {
                    // Returns to MainActivity using the clear-top intent built by ToolbarHelper,
                    // with no extras.
                    this.startActivity(ToolbarHelper.createClearTopIntent((Context)this.fragment.getActivity(), MainActivity.class, null));
                }
                // For the upgrade prompt the store listing is opened only on RESULT_OK, after any
                // restart of MainActivity above.
                if (requestCode == 3024 && resultCode == Activity.RESULT_OK) {
                    Locales.openPlayStoreListing((Context)this.fragment.getActivity());
                }
                return;
            }
            case 3027: {
                if (resultCode != Activity.RESULT_OK) return;
                Context context = (Context)this.fragment.getActivity();
                NewPasswordFragment.PasswordMode mode = NewPasswordFragment.PasswordMode.RESET_PASSWORD;
                // The result for request code 2008 is not handled in this class.
                this.startActivityForResult(NewPasswordFragment.createActivityIntent(context, mode), 2008);
                return;
            }
            default: {
                return;
            }
        }
    }

    public final void showExceptionToast(AppException appException) {
        Context context = this.getContext();
        ErrorMessageController controller = this.errorMessageReader;
        if (context == null || controller == null) {
            return;
        }
        // Only the message field of the loaded text is shown; the title and buttons are dropped.
        controller.loadMessage(appException, true, dialogText -> Toast.makeText((Context)context, (CharSequence)dialogText.message, (int)0).show());
    }

    /** The form PickedZoneLoader calls: handleException with the request code, defaults as in handleExceptionWithDefaults. */
    public final void showExceptionToast(AppException appException, int requestCode, int defaults) {
        ExceptionDialogHelper.handleExceptionWithDefaults(this, appException, requestCode, defaults);
    }

    public final void handleExceptionForResult(AppException appException, int n) {
        // Defaults 4 leave bit 2 clear, so the request code is kept and retryable errors can get a
        // ConfirmDialog.
        ExceptionDialogHelper.handleExceptionWithDefaults(this, appException, n, 4);
    }

    // The names the ticket, pickup code and ticket list screens use for the handlers above.
    public final void handleExceptionWithDefaults(AppException appException, int requestCode) {
        // Keeps the request code, exactly as handleExceptionForResult does.
        handleExceptionForResult(appException, requestCode);
    }

    public final void handleExceptionWithDefaults(AppException appException) {
        // This one-argument form and the others below it end in handleExceptionSilently, so they
        // show a DismissDialog under request code 0.
        handleExceptionSilently(appException);
    }

    public final void handleException(AppException appException) {
        handleExceptionSilently(appException);
    }

    public final void showError(AppException appException, int requestCode) {
        handleExceptionForResult(appException, requestCode);
    }

    public final void showError(AppException appException) {
        handleExceptionSilently(appException);
    }

    public final void showException(AppException appException) {
        handleExceptionSilently(appException);
    }

    public final void showServerError(AppServerException exception, boolean throwToFront) {
        // Alias for showSystemError, which shows a single MessageDialog.
        showSystemError(exception, throwToFront);
    }

    public final void showServiceUnavailable(AppServerException exception, boolean throwToFront) {
        // Alias for showSystemErrorToFront, which shows a DismissDialog under request code 3021.
        showSystemErrorToFront(exception, throwToFront);
    }

    public final void showUpgradeDialog(boolean throwToFront) {
        // showUpgradeDialog and showUpdateFailed both show the same upgrade prompt.
        showUpgradeRequired(throwToFront);
    }

    public final void showUpdateFailed(boolean throwToFront) {
        showUpgradeRequired(throwToFront);
    }

    public final void handleExceptionSilently(AppException appException) {
        // Defaults 6 include bit 2, so the request code becomes 0 and handleException never offers
        // a retry; it shows a DismissDialog with no result bundle.
        ExceptionDialogHelper.handleExceptionWithDefaults(this, appException, 0, 6);
    }
}
