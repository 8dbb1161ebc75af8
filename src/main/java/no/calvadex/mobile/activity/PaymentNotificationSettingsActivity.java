/*
 * Shows the payment notification settings fragment under a toolbar titled with the card expiry
 * string. The home button goes up to the main settings screen through handleHomeSelected.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.PaymentNotificationSettingsFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class PaymentNotificationSettingsActivity extends SingleFragmentActivity<PaymentNotificationSettingsFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.payment_card_expiry, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // SettingsActivity is the up target here, as it is for the other settings sub-screens in this
    // package.
    return handleHomeSelected(item, SettingsActivity.class);
  }
}
