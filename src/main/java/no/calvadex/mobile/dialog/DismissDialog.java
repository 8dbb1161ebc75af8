package no.calvadex.mobile.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

/**
 * A {@link ConfirmDialog} that the user mostly just dismisses: a button is shown only for the
 * button texts that are set.
 */
public class DismissDialog extends ConfirmDialog {
    public static DismissDialog newInstance(DialogText text) {
        Bundle args = new Bundle();
        args.putBundle("DialogText", text.toBundle());

        DismissDialog dialog = new DismissDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static DismissDialog find(FragmentManager fragmentManager) {
        return fragmentManager == null ? null
                : (DismissDialog) fragmentManager.findFragmentByTag(DismissDialog.class.getName());
    }
}
