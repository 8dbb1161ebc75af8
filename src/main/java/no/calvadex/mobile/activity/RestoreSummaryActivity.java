/*
 * Shows the restore summary fragment under a toolbar titled with the restore string, and sends
 * home up to the main settings screen.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.RestoreSummaryFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class RestoreSummaryActivity extends SingleFragmentActivity<RestoreSummaryFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.restore, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // SettingsActivity is the parent used when home is pressed.
    return handleHomeSelected(item, SettingsActivity.class);
  }
}
