package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.RegistrationEnterSmsVerificationCodeFragment;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Hosts RegistrationEnterSmsVerificationCodeFragment, opened by RegistrationEnterPhoneNumberFragment
 * after the SMS code was sent; the intent carries the registration source and the consent data.
 */
public class RegistrationEnterSmsVerificationCodeActivity extends SingleFragmentActivity<RegistrationEnterSmsVerificationCodeFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.phone_number, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Up only finishes, back to the phone number screen.
    if (item.getItemId() == android.R.id.home)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
