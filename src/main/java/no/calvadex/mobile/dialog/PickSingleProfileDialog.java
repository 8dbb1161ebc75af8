/*
 * Lets the user pick one profile from a list that is stored in the fragment arguments as bundles.
 * createDialog turns those bundles back into profiles and labels, and the picked row index maps
 * straight to the rebuilt list. The choice is sent to the target fragment, and then the dialog
 * closes itself.
 */
package no.calvadex.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.action.distance.DistanceProfile;

/**
 * Lets the user pick one passenger profile from a list. The picked profile goes to the target
 * fragment as the bundle extra "DistanceProfile" with {@link Activity#RESULT_OK}.
 */
public class PickSingleProfileDialog extends BaseDialogFragment {
    /**
     * Profiles are turned into bundles so they can live in the arguments. selectedIndex is the row
     * checked at start, for example 0 for the first profile.
     */
    public static PickSingleProfileDialog newInstance(int actionId, List<DistanceProfile> profiles, int selectedIndex) {
        ArrayList<Bundle> bundles = new ArrayList<>();
        for (DistanceProfile profile : profiles) {
            bundles.add(profile.toBundle());
        }
        Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        args.putParcelableArrayList("profiles", bundles);
        args.putInt("selectedIndex", selectedIndex);

        PickSingleProfileDialog dialog = new PickSingleProfileDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Rebuilt from the arguments on each createDialog, in the same order as the names array, so a
     * clicked row index finds its profile.
     */
    private final List<DistanceProfile> profiles = new ArrayList<>();

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        int actionId = getArguments().getInt("actionId");
        // Cleared first, or a recreated dialog would append a second copy and the indexes would
        // drift.
        profiles.clear();
        List<Bundle> bundles = getArguments().getParcelableArrayList("profiles");
        String[] names = new String[bundles.size()];
        for (int i = 0; i < bundles.size(); i++) {
            DistanceProfile profile = new DistanceProfile(bundles.get(i));
            profiles.add(profile);
            String description = profile.profile.getDescription(actionId);
            // An empty description falls back to the profile text's name when that exists;
            // otherwise the empty string is shown.
            names[i] = description.isEmpty() && profile.profileText != null
                    ? profile.profileText.getName(true, 1) : description;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pick_passenger)
                .setSingleChoiceItems(names, getArguments().getInt("selectedIndex"), this::onItemPicked)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Picking a row in a single-choice list does not close an AlertDialog by itself, so this
     * method dismisses it after sending the result.
     */
    private void onItemPicked(DialogInterface dialog, int which) {
        Intent result = resultIntent();
        result.putExtra("DistanceProfile", profiles.get(which).toBundle());
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
        }
        dismissAllowingStateLoss();
    }
}
