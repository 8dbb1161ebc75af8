/*
 * Shows the country code picker by inflating its own layout directly rather than going through
 * SingleFragmentActivity, and it adds no toolbar or menu handling.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;

import no.akt.aktbillett.R;

public class PickPhoneCountryCodeActivity extends BaseActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pick_phone_country_code_activity);
  }
}
