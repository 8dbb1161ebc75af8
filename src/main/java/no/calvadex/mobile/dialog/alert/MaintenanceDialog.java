package no.calvadex.mobile.dialog.alert;

import android.content.Context;

import androidx.fragment.app.Fragment;

import no.calvadex.mobile.base.MaintenancePrefs;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.MessageDialog;

/**
 * Tells the user that the server is under maintenance, with the message stored from the server's
 * last maintenance answer.
 */
public class MaintenanceDialog extends MessageDialog {
    public static MaintenanceDialog newInstance(Context context) {
        return fill(new MaintenanceDialog(), new DialogText(MaintenancePrefs.getMaintenanceMessage(context)));
    }

    /**
     * Same as {@link #showFor(Fragment, int)}.
     */
    public final void show(Fragment targetFragment, int requestCode) {
        showFor(targetFragment, requestCode);
    }
}
