package no.calvadex.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.action.distance.Question;
import no.calvadex.mobile.model.action.distance.ZoneDetails;

/**
 * A dialog used for displaying a distance question. The question is shown with a list of
 * alternatives to choose from. Picking an alternative returns its index as the result of this
 * dialog.
 */
public class DistanceDialog extends BaseDialogFragment {
//===================================== Constructors & Factory Methods =====================================
    /**
     * Creates a non-cancelable instance of this dialog asking the provided question. Use
     * {@link #findIn(FragmentManager)} for retrieving an instance of a currently displayed dialog.
     *
     * @param question The question to ask
     * @return Dialog
     */
    public static DistanceDialog newInstance(Question question) {
        Bundle arguments = new Bundle();
        arguments.putBundle("DistanceInfo", question.toBundle());
        
        DistanceDialog dialog = new DistanceDialog();
        dialog.setArguments(arguments);
        // Back and outside taps do not close the dialog; only picking an alternative ends it.
        dialog.setCancelable(false);
        return dialog;
    }
    
    /**
     * Searches for any {@code DistanceDialog} within the supplied FragmentManager. Use this method
     * to query for the existence of a {@code DistanceDialog} and to obtain it.
     *
     * @param fragmentManager The fragment manager to search
     *
     * @return The dialog, or {@code null} if not found or if the manager is {@code null}
     */
    public static DistanceDialog findIn(FragmentManager fragmentManager) {
        // The tag is the class name set by showFor. A subclass instance would be stored under its
        // own name and not found here.
        return fragmentManager == null ? null : (DistanceDialog) fragmentManager.findFragmentByTag(
                DistanceDialog.class.getName());
    }
    
    
//====================================== Methods/Classes Used In Runtime ======================================
    @Override
    protected final Dialog createDialog(Bundle savedInstanceState) {
        Question question = new Question(getArguments().getBundle("DistanceInfo"));
       
        View view = inflateLayout(getActivity(), R.layout.dialog_textview);
        TextView title = view.findViewById(R.id.dialogTxt);
        title.setText(question.text);
        
        // define the dialog
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setView(view);
        
        final int size = question.alternatives.size();
        final String[] options = new String[size];
        for (int i = 0; i < size; i++) {
            ZoneDetails option = question.alternatives.get(i);
            // With an empty or null prefix only "via" is shown; otherwise the two are joined by
            // one space, e.g. prefix "Zone 2" and via "Centre" give "Zone 2 Centre".
            options[i] = TextUtils.isEmpty(option.prefix) ? option.via : option.prefix + ' ' + option.via;
        }
        
        // Also -1 when the selected alternative is not in the list, because indexOf matches with
        // equals.
        final int checkedItem = question.selectedAlternative == null
                ? -1 : question.alternatives.indexOf(question.selectedAlternative);
        // Single-choice list of the alternatives with the current one checked
        dialog.setSingleChoiceItems(options, checkedItem, this::onItemPicked);
        
        return dialog.create();
    }
    
    private void onItemPicked(DialogInterface dialog, int which) {
        Intent returnIntent = resultIntent();
        // The index refers to question.alternatives, since options was built in the same order.
        returnIntent.putExtra("pickedIndex", which);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
        // The result is delivered first. Dismissing with state loss avoids an exception if the
        // pick happens after the state was saved.
        dismissAllowingStateLoss();
    }
}
