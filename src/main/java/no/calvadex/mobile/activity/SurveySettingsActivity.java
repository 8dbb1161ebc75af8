/*
 * Hosts the survey settings fragment under a toolbar titled from the survey settings label.
 * Pressing home navigates up to the main settings screen.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.SurveySettingsFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class SurveySettingsActivity extends SingleFragmentActivity<SurveySettingsFragment> {

    public Map<Integer, View> viewsById = new LinkedHashMap();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolbarHelper.setupToolbar(this, R.string.survey_settings_label, true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // SettingsActivity is the up target, and the result of handleHomeSelected decides whether
        // the item counts as handled.
        return super.handleHomeSelected(item, SettingsActivity.class);
    }

}
