package no.calvadex.mobile.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import no.akt.aktbillett.R;

/**
 * A dialog to confirm whether the user wants to be taken to the system date settings.
 */
public class DateSettingsDialog extends ConfirmDialog {
//===================================== Constructors & Factory Methods =====================================
    /**
     * Creates a new instance.
     *
     * @param content The content of the dialog
     * @return DateSettingsDialog
     */
    public static DateSettingsDialog newDateSettingsInstance(DialogText content) {
        Bundle args = new Bundle();
        args.putBundle("DialogText", content.toBundle());
        
        DateSettingsDialog dialog = new DateSettingsDialog();
        dialog.setArguments(args);
        return dialog;
    }
    
    /**
     * Find the DateSettingsDialog in the FragmentManager. If the fragment doesn't already exist,
     * or the manager is null, then null is returned.
     * 
     *
     * @param  fragmentManager The FragmentManager in which to look.
     * @return The DateSettingsDialog if found; null otherwise.
     */
    public static DateSettingsDialog findDateSettingsIn(FragmentManager fragmentManager) {
        return fragmentManager == null ? null : (DateSettingsDialog) fragmentManager.findFragmentByTag(
                DateSettingsDialog.class.getName());
    }
    
    @Override
    protected void onPositiveClick(DialogInterface dialog, int which) {
        // Respond to positive button press
        try {
            // The result of the settings screen comes back to this fragment, not to the target
            // fragment.
            startActivityForResult(
                    new Intent(Settings.ACTION_DATE_SETTINGS), 2002);
        } catch (Exception e) {
            // Covers devices without a date settings screen; the user is only told through the
            // toast.
            Toast.makeText(getActivity(), R.string.exception_display_settings_failed, Toast.LENGTH_LONG).show();
        }
        // Dismisses whether or not the settings screen opened. The target fragment gets no
        // RESULT_OK from this dialog.
        dialog.dismiss();
    }
    
    @Override
    protected void onNegativeClick(DialogInterface dialog, int which) {
        // Respond to negative button press
        super.onNegativeClick(dialog, which);
    }
}
