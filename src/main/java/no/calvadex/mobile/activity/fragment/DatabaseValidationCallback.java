/*
 * Receives the outcome of the restored-backup check started in LauncherFragment.verifyDatabase and
 * picks the fragment's next step: the ticket query or the backup-restored handling.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.WrappedException;
import no.calvadex.mobile.data.callback.LocalRequest;
import no.calvadex.mobile.util.Logger;

public final class DatabaseValidationCallback extends LocalRequest {

    final Context context;

    final LauncherFragment fragment;

    DatabaseValidationCallback(final Context context, final LauncherFragment fragment) {
        super(context);
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public void onData(Object a) {
        // The data must be a Boolean; true leads straight to the ticket query, and false to the
        // handling that runs through BackupValidationCallback.
        if ((Boolean) a) {
            fragment.checkForValidTickets();
        } else {
            fragment.deleteTicketsAndRewritePhoneIdentifier();
        }
    }

    @Override
    public void onError(AppException e) {
        Logger.logThrowable("LauncherFragment", "Validating database failed", e);
        final Throwable cause = e.getCause();

        // Same split as in BackupValidationCallback: a wrapped cause means the upgrade failed, so
        // the spinner is dismissed before the failure dialog.
        if (cause instanceof WrappedException) {
            fragment.dismissSpinnerDialog();
            fragment.displayUpgradeFailedDialog();
        } else {
            // Any other failure is handled like a false result and is never shown to the user.
            fragment.deleteTicketsAndRewritePhoneIdentifier();
        }
    }

}
