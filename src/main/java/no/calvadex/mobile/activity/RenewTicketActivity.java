/*
 * Hosts the ticket renewal fragment. The toolbar is set up with the notification title and then
 * hidden, and home goes up to the main screen.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.RenewTicketFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class RenewTicketActivity extends SingleFragmentActivity<RenewTicketFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.notification, true);
    // Hidden right after setup, so the toolbar keeps its title and home setting but takes no space
    // in the layout.
    ToolbarHelper.findToolbar(this).setVisibility(View.GONE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return handleHomeSelected(item, MainActivity.class);
  }
}
