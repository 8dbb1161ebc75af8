/*
 * Hosts the third-party launcher fragment under a buy-ticket toolbar, and sends home up to
 * MainActivity.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ThirdPartyLauncherFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class ThirdPartyLauncherActivity extends SingleFragmentActivity<ThirdPartyLauncherFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.buy_ticket, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // MainActivity is the up target for this screen.
    return handleHomeSelected(item, MainActivity.class);
  }
}
