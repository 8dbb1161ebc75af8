/*
 * Screen for confirming the use of a pickup code. onCreate runs the SingleFragmentActivity setup
 * first, then titles the toolbar with use_pickup_code through ToolbarHelper.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ConfirmUsePickupCodeFragment;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Hosts ConfirmUsePickupCodeFragment; the intent carries the "PickupCodeSummary" extra. Up returns to MainActivity.
 */
public class ConfirmUsePickupCodeActivity extends SingleFragmentActivity<ConfirmUsePickupCodeFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.use_pickup_code, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // handleHomeSelected gets every menu item, with MainActivity as the Up target, and its boolean
    // is returned as this method's answer.
    return handleHomeSelected(item, MainActivity.class);
  }
}
