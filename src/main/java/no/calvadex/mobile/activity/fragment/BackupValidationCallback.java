/*
 * Handles the result of the third-party backup handling that
 * LauncherFragment.deleteTicketsAndRewritePhoneIdentifier starts. Success shows an informational
 * dialog whose close result brings the fragment back to its ticket check. Failure shows either the
 * upgrade-failed dialog or a generic exception dialog.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.WrappedException;
import no.calvadex.mobile.data.callback.LocalRequest;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.DismissDialog;
import no.calvadex.mobile.util.Logger;

public final class BackupValidationCallback extends LocalRequest {

    final Context context;
    final LauncherFragment fragment;

    BackupValidationCallback(final Context context, final LauncherFragment fragment) {
        super(context);
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public void onData(final Object data) {
        // The data value is ignored; every success shows the same title, body and close button.
        final DialogText dialogText = new DialogText()
                .withTitle((CharSequence) fragment.getString(R.string.dialog_third_part_backup_invalid_title))
                .withMessage((CharSequence) fragment.getString(R.string.dialog_third_part_backup_invalid_body));
        dialogText.positiveText = (CharSequence) fragment.getString(R.string.close);

        // Request code 3059 is the one LauncherFragment.onActivityResult maps to
        // checkForValidTickets, so closing this dialog resumes the launch flow.
        DismissDialog.newInstance(dialogText).showFor(fragment, 3059);
    }

    @Override
    public void onError(final AppException e) {
        Logger.logThrowable("LauncherFragment", "Validating database failed", e);
        final Throwable cause = e.getCause();

        // A WrappedException cause is treated as a failed upgrade: the migration spinner is
        // removed first, then the failure dialog appears with request code 3030, which finishes
        // the activity.
        if (cause instanceof WrappedException) {
            fragment.dismissSpinnerDialog();
            fragment.displayUpgradeFailedDialog();
        } else {
            // Without an attached activity no dialog can be shown, so the error is only logged.
            if (fragment.getActivity() != null) {
                final ExceptionDialogHelper dialogController = fragment.mDialogController;

                ExceptionDialogHelper.handleExceptionWithDefaults(dialogController, e, 3030, 4);
            }
        }
    }

}
