/*
 * Hosts the realtime favorite fragment through SingleFragmentActivity under a toolbar titled from
 * the realtime favorites string. The home button goes up to the list of realtime favorites instead
 * of the settings or main screen that most sibling activities use.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.NewRealtimeFavoriteFragment;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Activity wrapping NewRealtimeFavoriteFragment.
 */
public final class NewRealtimeFavoriteActivity extends SingleFragmentActivity<NewRealtimeFavoriteFragment> {

    public Map<Integer, View> viewsById = new LinkedHashMap();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolbarHelper.setupToolbar(this, R.string.realtime_favorites, true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // handleHomeSelected gets the favorites list activity as its up target, and its return
        // value is passed straight back to the framework.
        return super.handleHomeSelected(item, ListRealtimeFavoritesActivity.class);
    }
}
