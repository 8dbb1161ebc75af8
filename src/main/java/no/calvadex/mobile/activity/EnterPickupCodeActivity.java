/*
 * Screen for typing a pickup code. onCreate runs the SingleFragmentActivity setup, then sets the
 * enter_pickup_code toolbar title. Every menu selection is passed to handleHomeSelected with
 * MainActivity as the Up target.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.EnterPickupCodeFragment;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Hosts EnterPickupCodeFragment. Up returns to MainActivity.
 */
public class EnterPickupCodeActivity extends SingleFragmentActivity<EnterPickupCodeFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.enter_pickup_code, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return handleHomeSelected(item, MainActivity.class);
  }
}
