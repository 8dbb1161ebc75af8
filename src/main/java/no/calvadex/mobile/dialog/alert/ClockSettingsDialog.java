/*
 * Creates and finds a dialog of this type. Its text travels in the arguments as a "DialogText"
 * bundle, and the parent class shows it.
 */
package no.calvadex.mobile.dialog.alert;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import no.calvadex.mobile.dialog.DateSettingsDialog;
import no.calvadex.mobile.dialog.DialogText;

/**
 * Asks the user to check the phone's clock: the positive button opens the system date settings.
 */
public class ClockSettingsDialog extends DateSettingsDialog {
    public static ClockSettingsDialog newInstance(DialogText content) {
        Bundle args = new Bundle();
        args.putBundle("DialogText", content.toBundle());

        ClockSettingsDialog dialog = new ClockSettingsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Looks the dialog up by its class name as the tag, and returns null when the manager is null.
     */
    public static ClockSettingsDialog find(FragmentManager fragmentManager) {
        return fragmentManager == null ? null
                : (ClockSettingsDialog) fragmentManager.findFragmentByTag(ClockSettingsDialog.class.getName());
    }
}
