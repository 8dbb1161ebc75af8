/*
 * Hosts InvoicePaymentRegistrationFragment under the invoice registration title.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.InvoicePaymentRegistrationFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class InvoicePaymentRegistrationActivity extends SingleFragmentActivity<InvoicePaymentRegistrationFragment> {
  public Map<Integer, View> viewCache = new LinkedHashMap();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.reg_invoice_title, true);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // Home only calls finish, so the caller receives whatever result was set on this activity, or
    // RESULT_CANCELED if none was set.
    switch(item.getItemId()) {
      case android.R.id.home:
        this.finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
