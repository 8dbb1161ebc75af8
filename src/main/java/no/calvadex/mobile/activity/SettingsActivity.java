/*
 * Hosts the settings fragment under a settings toolbar and sends home up to MainActivity. Several
 * sub-screens in this package use this activity as their up target.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.SettingsFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class SettingsActivity extends SingleFragmentActivity<SettingsFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.settings, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Going up from here leads to MainActivity.
    return handleHomeSelected(item, MainActivity.class);
  }
}
