package no.calvadex.mobile.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import no.calvadex.mobile.activity.StatisticsSettingsActivity;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shows the app's dialogs the way the app does: from a fragment of one of the app's activities,
 * which gets their results in onActivityResult.
 */
final class DialogHost {
    /** Records what a dialog reports to its target fragment. */
    public static class Target extends Fragment {
        int calls;
        int requestCode;
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls++;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    final FragmentActivity activity;
    final Target target = new Target();

    DialogHost() {
        // A screen that loads nothing from the server, so no request error reaches the page.
        activity = Robolectric.buildActivity(StatisticsSettingsActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
    }

    /** Shows the dialog for the target with request code 7 and returns the shown dialog. */
    Dialog show(BaseDialogFragment dialog) {
        dialog.showFor(target, 7);
        idle();
        return dialog.getDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
