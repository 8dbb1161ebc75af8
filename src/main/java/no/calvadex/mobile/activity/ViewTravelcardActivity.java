/*
 * Shows the travel card in a ViewTravelcardFragment under a toolbar titled by R.string.travelcard,
 * and closes on the home button with RESULT_CANCELED.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ViewTravelcardFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class ViewTravelcardActivity extends SingleFragmentActivity<ViewTravelcardFragment> {
    public Map<Integer, View> findViewCache = new LinkedHashMap<>();

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ToolbarHelper.setupToolbar(this, R.string.travelcard, true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Menu items other than home get the default handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        // The result is set before finish so that the calling activity receives it.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
}
