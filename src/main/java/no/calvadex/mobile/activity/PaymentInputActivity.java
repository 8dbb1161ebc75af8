package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.PaymentInputFragment;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Hosts PaymentInputFragment, the payment web page.
 */
public class PaymentInputActivity extends SingleFragmentActivity<PaymentInputFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.payment, true);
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
