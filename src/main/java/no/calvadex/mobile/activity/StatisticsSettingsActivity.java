/*
 * Shows the statistics settings fragment under a toolbar titled with the feedback string, and
 * sends home up to the main settings screen.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.StatisticsSettingsFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class StatisticsSettingsActivity extends SingleFragmentActivity<StatisticsSettingsFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.feedback, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // SettingsActivity is the parent used when home is pressed.
    return handleHomeSelected(item, SettingsActivity.class);
  }
}
