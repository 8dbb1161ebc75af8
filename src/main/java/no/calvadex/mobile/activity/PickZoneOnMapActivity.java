/*
 * Hosts the map-based zone picker fragment and titles its toolbar from a character sequence that
 * the caller supplies. Home sets RESULT_CANCELED and finishes, so the launching screen gets a
 * cancel instead of a picked zone.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.calvadex.mobile.activity.fragment.PickZoneOnMapFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class PickZoneOnMapActivity extends SingleFragmentActivity<PickZoneOnMapFragment> {

    public Map<Integer, View> viewsById = new LinkedHashMap();

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is read from the extra keyed "t". Callers must put a CharSequence under that
        // key, and a missing extra hands null to setupToolbarTitle.
        ToolbarHelper.setupToolbarTitle(this, this.getIntent().getCharSequenceExtra("t"), true);
    }
}
