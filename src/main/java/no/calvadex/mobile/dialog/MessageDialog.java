/*
 * Builds message dialogs whose text is kept in the fragment arguments as a "DialogText" bundle, so
 * it survives when the dialog is recreated. Every factory goes through fill, and createDialog
 * reads that bundle back to build the AlertDialog. Subclasses reuse fill to get the same argument
 * layout.
 */
package no.calvadex.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import no.akt.aktbillett.R;
import no.calvadex.mobile.base.MaintenancePrefs;
import no.calvadex.mobile.util.AlertInfo;

/**
 * Shows a message with a title and one button that closes it. Closing it reports
 * {@link Activity#RESULT_OK} to the target fragment, with "throwToFront" in the return bundle.
 */
public class MessageDialog extends BaseDialogFragment {
    public static MessageDialog newInstance(AlertInfo info, boolean throwToFront) {
        DialogText text = new DialogText(info);
        Bundle returnBundle = new Bundle();
        returnBundle.putBoolean("throwToFront", throwToFront);
        // getArguments() is non-null below only because fill has just set it; the return bundle is
        // added to those arguments.
        MessageDialog dialog = newInstance(text);
        dialog.getArguments().putBundle("returnPackage", returnBundle);
        return dialog;
    }

    public static MessageDialog newInstance(DialogText text) {
        return fill(new MessageDialog(), text);
    }

    /**
     * The maintenance message stored from the server's last maintenance answer.
     */
    public static MessageDialog newInstanceFromContext(Context context) {
        // This path always passes false for throwToFront.
        return newInstance(MaintenancePrefs.getMaintenanceMessage(context), false);
    }

    /**
     * Generic, so a subclass such as MaintenanceDialog gets its own type back; it replaces any
     * arguments the dialog already had.
     */
    protected static <T extends MessageDialog> T fill(T dialog, DialogText text) {
        Bundle args = new Bundle();
        args.putBundle("DialogText", text.toBundle());
        dialog.setArguments(args);
        return dialog;
    }

    public static MessageDialog find(FragmentManager fragmentManager) {
        return fragmentManager == null ? null
                : (MessageDialog) fragmentManager.findFragmentByTag(MessageDialog.class.getName());
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        // Needs arguments made by fill; a dialog built without a factory has no "DialogText"
        // bundle to read here.
        DialogText dialogText = new DialogText(getArguments().getBundle("DialogText"));
        // A null positive text falls back to the close string, so the dialog always has exactly
        // one button.
        CharSequence button = dialogText.positiveText != null
                ? dialogText.positiveText : getString(R.string.close);
        return new AlertDialog.Builder(getActivity())
                .setTitle(dialogText.title)
                .setMessage(dialogText.message)
                .setPositiveButton(button, this::onCloseClick)
                .create();
    }

    private void onCloseClick(DialogInterface dialog, int which) {
        Intent result = resultIntent();
        Fragment target = getTargetFragment();
        // With no target fragment, a click only closes the dialog and the result is dropped.
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
        }
    }
}
