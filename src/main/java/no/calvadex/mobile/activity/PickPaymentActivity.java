package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.PickPaymentFragment;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Hosts PickPaymentFragment, where the payment method of a purchase is chosen.
 */
public class PickPaymentActivity extends SingleFragmentActivity<PickPaymentFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.select_payment_method, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Up reports RESULT_CANCELED and finishes, so the caller gets no result.
    if (item.getItemId() == android.R.id.home)
    {
      setResult(RESULT_CANCELED);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
