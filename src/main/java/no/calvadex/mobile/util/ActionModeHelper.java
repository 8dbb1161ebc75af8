/*
 * Gives every passed TextView the same text-selection action-mode callback, which replaces the
 * mode's title with an inflated custom title view and tints the menu icons, leaving the menu items
 * themselves to the TextView.
 */
package no.calvadex.mobile.util;

import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import no.akt.aktbillett.R;

public final class ActionModeHelper {

    public static void installContextualActionMode(LayoutInflater inflater, TextView... textViews) {


        // With no views there is nothing to install on, and textViews[0] below would not exist.
        if (textViews.length == 0) {
            return;
        }

        ActionMode.Callback callback = new ActionMode.Callback() {


            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // Show the action mode title in a custom title view
                TextView titleView = (TextView) inflater.inflate(R.layout.contextual_title, null);


                titleView.setText(mode.getTitle());

                mode.setCustomView(titleView);

                ColorFilters.tintMenuIcons(menu, textViews[0].getContext());


                // Returning true lets the action mode start.
                return true;

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                return false;

            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // False means no item is handled here, so the TextView's own handling applies.
                return false;

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        };

        for (TextView it : textViews)
            it.setCustomSelectionActionModeCallback((ActionMode.Callback) callback);

    }
}
