/*
 * Shows the ticket notification settings fragment under a toolbar titled with the ticket
 * expiration notification string, and sends home up to the main settings screen.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.TicketNotificationSettingsFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class TicketNotificationSettingsActivity extends SingleFragmentActivity<TicketNotificationSettingsFragment> {

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.ticket_expiration_notification, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // SettingsActivity is the parent used when home is pressed.
    return handleHomeSelected(item, SettingsActivity.class);
  }
}
