/*
 * Hosts ConfirmPurchaseFragment under the confirm purchase title. Whenever the user leaves by a
 * menu item or by back, it has the fragment post its return-to-ticket-machine event.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ConfirmPurchaseFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class ConfirmPurchaseActivity extends SingleFragmentActivity<ConfirmPurchaseFragment> {
  public Map<Integer, View> viewCache = new LinkedHashMap();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.confirm_purchase, true);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // Runs for every menu item, not only home, and before the default handling gets a chance to
    // finish the screen.
    this.getFragment().postReturnToTicketMachineEvent();
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onBackPressed() {
    this.getFragment().postReturnToTicketMachineEvent();
    super.onBackPressed();
  }
}
