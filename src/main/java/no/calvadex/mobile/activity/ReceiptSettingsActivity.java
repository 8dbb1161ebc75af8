/*
 * Shows the receipt settings fragment under a toolbar titled with the receipt-from-purchase
 * string, and sends home up to the main settings screen.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ReceiptSettingsFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class ReceiptSettingsActivity extends SingleFragmentActivity<ReceiptSettingsFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.receipt_from_purchase, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The up target is SettingsActivity, and all other menu items are resolved inside
    // handleHomeSelected.
    return handleHomeSelected(item, SettingsActivity.class);
  }
}
