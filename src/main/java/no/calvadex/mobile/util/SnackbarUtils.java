/*
 * Builds snackbars for a fragment, choosing the host view in a fixed order and applying shared
 * text and action colors; showSnackbar builds and shows in one step. makeSnackbar returns null
 * when no host is found, so callers must check the result.
 */
package no.calvadex.mobile.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import no.akt.aktbillett.R;

public final class SnackbarUtils {


    public static Snackbar showSnackbar(int textId, Fragment fragment) {
        // Duration 0 is Snackbar.LENGTH_LONG.
        Snackbar snackbar = makeSnackbar(fragment.getText(textId), fragment, 0);
        if (snackbar != null) {
            snackbar.show();
        }

        return snackbar;

    }



    // Prefers the fragment's coordinator layout, then the activity's, else a fallback view.
    /** The ticket view's name for makeSnackbar. */
    public static Snackbar make(CharSequence charSequence, Fragment fragment, int duration) {
        return makeSnackbar(charSequence, fragment, duration);
    }

    public static Snackbar makeSnackbar(CharSequence charSequence, Fragment fragment, int duration) {

        Snackbar snackbar;
        Activity act = fragment.getActivity();
        if (fragment.getView().findViewById(R.id.snackbar_placer_coordinator_layout) != null) {
            snackbar = Snackbar.make(fragment.getView().findViewById(R.id.snackbar_placer_coordinator_layout), charSequence, duration);

        }
        else if (act.findViewById(R.id.snackbar_placer_coordinator_layout) != null) {

            // The activity-level host gets its own background drawable and 0x10 px margins at the
            // sides and top.
            snackbar = Snackbar.make(act.findViewById(R.id.snackbar_placer_coordinator_layout), charSequence, duration);
            snackbar.getView().setBackground(fragment.getContext().getDrawable(R.drawable.snackbar_background));
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) snackbar.getView().getLayoutParams();

            View bottomBar = act.findViewById(R.id.bottom_bar);
            int bottomBarHeight = bottomBar != null ? bottomBar.getHeight(): 0;

            View fab = act.findViewById(R.id.new_ticket_fab);
            int fabHeight = fab != null ? fab.getHeight(): 0;

            // The bottom margin is the bottom bar height plus the fab height, so the snackbar sits
            // above both; for example 56 + 48 gives 104, and a missing view counts as 0.
            layoutParams.setMargins(0x10, 0x10, 0x10, bottomBarHeight + fabHeight);
            androidx.core.view.ViewCompat.setElevation(snackbar.getView(), 6.0F);

        }
        else {
            View coordinator = ViewUtils.findCoordinatorLayout(fragment);
            if (coordinator == null) {
                // With no coordinator anywhere, nothing is built and null is returned, which
                // showSnackbar checks before calling show.
                return null;

            }

            snackbar = Snackbar.make(coordinator, charSequence, duration);
            snackbar.getView().setBackgroundColor(act.getColor(R.color.snackbar_background));

        }

        // These colors apply to whichever host was chosen, and the message view is found by
        // R.id.snackbar_text.
        snackbar.setActionTextColor(act.getColor(R.color.snackbar_action_text));

        View fid = snackbar.getView().findViewById(R.id.snackbar_text);

        ((TextView) fid).setTextColor(act.getColor(R.color.snackbar_text));
        return snackbar;


    }
}
