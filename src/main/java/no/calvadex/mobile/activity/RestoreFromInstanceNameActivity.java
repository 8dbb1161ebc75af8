/*
 * Restore screen. onCreate runs the SingleFragmentActivity setup and then sets the restore toolbar
 * title through ToolbarHelper.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.RestoreFromInstanceNameFragment;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Hosts RestoreFromInstanceNameFragment under the restore title. Up returns to ListRestoreActivity.
 */
public class RestoreFromInstanceNameActivity extends SingleFragmentActivity<RestoreFromInstanceNameFragment>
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
    // The Up target is ListRestoreActivity rather than MainActivity, and handleHomeSelected's
    // boolean is returned as is.
    return handleHomeSelected(item, ListRestoreActivity.class);
  }
}
