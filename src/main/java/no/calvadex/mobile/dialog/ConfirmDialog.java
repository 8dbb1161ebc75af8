package no.calvadex.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.ViewUtils;

/**
 * Asks the user to confirm or cancel, with a title, a message and a positive and a negative
 * button.
 */
public class ConfirmDialog extends BaseDialogFragment {
//===================================== Constructors & Factory Methods =====================================
    /**
     * Creates a confirmation dialog. The
     * {@link ConfirmDialog#findIn(FragmentManager)} method can be used to obtain a reference to the
     * currently shown dialog. The user is then able to confirm or cancel.
     *
     * @param text The title, message and button texts of the dialog
     *
     * @return The created dialog
     */
    public static ConfirmDialog newInstance(DialogText text) {
        Bundle args = new Bundle();
        args.putBundle("DialogText", text.toBundle());
        
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Searches for any {@code ConfirmDialog} within the supplied FragmentManager. Use this method
     * to query for the existence of a {@code ConfirmDialog} and to obtain it.
     *
     * @param fragmentManager The fragment manager to search
     *
     * @return The dialog, or {@code null} if not found or if the manager is {@code null}
     */
    public static ConfirmDialog findIn(FragmentManager fragmentManager) {
        return fragmentManager == null ? null : (ConfirmDialog) fragmentManager.findFragmentByTag(
                ConfirmDialog.class.getName());
    }
    
//====================================== Methods/Classes Used In Runtime ======================================
    @Override
    protected final Dialog createDialog(Bundle savedInstanceState) {
        // Arguments must hold the "DialogText" bundle, as every factory method in this package
        // puts it.
        DialogText dialogText = new DialogText(getArguments().getBundle("DialogText"));
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(dialogText.title);
        
        if (dialogText.containsHtmlLink()) {
            final View view = inflateLayout(getActivity(), R.layout.dialog_link_message);
            final TextView message = view.findViewById(R.id.message);
            ViewUtils.setTextOrHide(
                    message,
                    dialogText.message.toString().replace("\n", "<br />")); // Enable html
            dialog.setView(view);
        } else {
            dialog.setMessage(dialogText.message);
        }
        dialog.setPositiveButton(dialogText.positiveText, this::onPositiveClick);
        dialog.setNegativeButton(dialogText.negativeText, this::onNegativeClick);
        
        return dialog.create();
    }
    
//====================================== Methods/Classes To Override ======================================
    protected void onPositiveClick(DialogInterface dialog, int which) {
        // Respond to positive button press
        Intent returnIntent = resultIntent();
        // RESULT_OK goes to the target with the return bundle attached.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
    }
    
    protected void onNegativeClick(DialogInterface dialog, int which) {
        // Respond to negative button press
        Intent returnIntent = resultIntent();
        getTargetFragment().onActivityResult(
                getTargetRequestCode(), DialogInterface.BUTTON_NEGATIVE, returnIntent);
    }
}
