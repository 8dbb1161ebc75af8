/*
 * Routes app start-up. Unless the activity is a launcher entry into an already existing task, it
 * asks SecurityServiceHelper to check for a restored backup, and DatabaseValidationCallback picks
 * either the ticket query or the backup handling done through BackupValidationCallback.
 * checkForValidTickets hands its results to TicketListCallback, which calls this fragment's
 * startActivity to open a ticket or the main screen. Dialog results come back through
 * onActivityResult: code 3059 resumes with the ticket query and code 3030 finishes the activity.
 * The callbacks reach back into this fragment through package-visible members such as
 * mDialogController.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.db.MigrationCallback;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.favorites.SecurityServiceHelper;
import no.calvadex.mobile.purchase.PurchaseSync;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.dialog.WaitDialog;
import no.calvadex.mobile.i.datetime.FragmentUtilsKt;

/**
 * Start screen that verifies the local database and then opens either the single valid ticket or the main activity.
 */
public final class LauncherFragment extends FragmentControllerBase {

    public static final Companion Companion = new Companion((byte) 0);
    public static final String TAG = "LauncherFragment";
    ExceptionDialogHelper mDialogController;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Assigned before onCreateView runs verifyDatabase, because the callbacks read this field
        // to show exception dialogs.
        mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.launcher_fragment, container, false);

        // A launcher entry into an existing task only closes this activity and skips the
        // verification flow entirely.
        if (isTaskResuming()) {
            final FragmentActivity activity = getActivity();

            if (activity != null) {
                activity.finish();
            }
        } else {
            verifyDatabase();
        }

        return rootView;
    }

    private boolean isTaskResuming() {
        boolean resuming = false;
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return false;
        }

        // All three must hold: the activity is not the task root, its intent has the launcher
        // category, and it has an action. The action must then equal MAIN, compared
        // case-sensitively since the ignore-case flag is false. For example, a MAIN launcher
        // intent on a non-root activity gives true, and the same intent on the task root gives
        // false.
        if (!activity.isTaskRoot() && activity.getIntent().hasCategory("android.intent.category.LAUNCHER")
                && activity.getIntent().getAction() != null) {
            Intent intent = activity.getIntent();

            if (kotlin.text.StringsKt.equals(intent == null ? null : intent.getAction(), "android.intent.action.MAIN", false)) {
                resuming = true;
            }
        }

        return resuming;
    }

    private void verifyDatabase() {
        final Context context = getContext();

        // Each entry point returns quietly when the fragment has no context, because every
        // callback is built with one.
        if (context == null) {
            return;
        }

        // The MigrationCallback's onStart shows the upgrade spinner, and the validation callback
        // dismisses it only on a wrapped failure.
        SecurityServiceHelper.Companion.checkForRestoredBackup(new DatabaseValidationCallback(context, this),
                new MigrationCallback() {
                    @Override
                    public final void onStart() {
                        displayUpgradeSpinnerDialog();
                    }
                });
    }

    void deleteTicketsAndRewritePhoneIdentifier() {
        final Context context = getContext();

        if (context == null) {
            return;
        }

        SecurityServiceHelper.Companion.handleThirdPartyBackupRestored(new BackupValidationCallback(context, this));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request codes come from dialogs shown by this fragment and its callbacks: 3030 from the
        // exception dialogs and 3059 from the backup-invalid dialog.
        switch (requestCode) {
        case 3030:
            // The activity is finished only while the fragment is attached; the result code is not
            // checked.
            if (isAdded()) {
                FragmentActivity activity = getActivity();

                if (activity == null) {
                    return;
                }

                activity.finish();
            }

            break;
        case 3059:
            checkForValidTickets();

            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    final void checkForValidTickets() {
        final Context context = getContext();

        if (context == null) {
            return;
        }

        PurchaseQuery query = new PurchaseQuery();
        // Only purchases in the BEFORE_VALID or VALID display states are queried, so tickets in
        // other states never count toward the single-ticket shortcut in TicketListCallback.
        query.setTicketTypes(new TicketDisplayStatus[] { TicketDisplayStatus.BEFORE_VALID,
                TicketDisplayStatus.VALID });
        query.setPurchaseKind(PurchaseQuery.PurchaseKind.TICKETS);
        PurchaseSync.Companion.queryPurchases(query, new TicketListCallback(context, this));
    }

    @Override
    public void startActivity(final Intent intent) {
        // Every launch from this fragment, including those from TicketListCallback, replaces the
        // whole task and suppresses the transition animation; when the fragment is detached the
        // intent is dropped.
        if (isAdded()) {
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
            intent.addFlags(268468224);
            super.startActivity(intent);
            final FragmentActivity activity = getActivity();

            if (activity == null) {
                return;
            }

            activity.overridePendingTransition(0, 0);
        }
    }

    final void displayUpgradeFailedDialog() {
        // Shows error code 5015 through the exception helper under request code 3030, so closing
        // it finishes the activity through onActivityResult.
        ExceptionDialogHelper.handleExceptionWithDefaults(mDialogController, new CodeException(null, 5015), 3030, 4);
    }

    private void displayUpgradeSpinnerDialog() {
        final Fragment fragment = (Fragment) this;

        if (!FragmentUtilsKt.isReady(fragment)) {
            return;
        }

        // The lookup keeps a second spinner from stacking if migration start is reported more than
        // once.
        if (WaitDialog.Companion.find(getParentFragmentManager()) == null) {
            String message = getString(R.string.dialog_upgradingDatabase_progressspinner_text,
                    getString(R.string.app_name));
            WaitDialog.Companion.newInstance(message).showFor(fragment, 3412);
        }
    }

    final void dismissSpinnerDialog() {
        final Fragment fragment = (Fragment) this;

        // Both spinner methods do nothing unless FragmentUtilsKt.isReady accepts the fragment.
        if (!FragmentUtilsKt.isReady(fragment)) {
            return;
        }

        final WaitDialog find = WaitDialog.Companion.find(getParentFragmentManager());

        if (find == null) {
            return;
        }

        // Unlike dismiss, this does not throw when the host's state has already been saved.
        find.dismissAllowingStateLoss();
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(final byte b) {
            this();
        }

    }

}
