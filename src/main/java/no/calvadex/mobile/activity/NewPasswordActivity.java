/*
 * Password creation screen. The SingleFragmentActivity setup runs in onCreate before ToolbarHelper
 * sets the create_password title.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.NewPasswordFragment;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Hosts NewPasswordFragment; the intent carries the "Mode" extra. Up returns to SettingsActivity.
 */
public class NewPasswordActivity extends SingleFragmentActivity<NewPasswordFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.create_password, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Every menu item goes through handleHomeSelected, here with SettingsActivity as the Up
    // target, not the MainActivity that the pickup-code screens use.
    return handleHomeSelected(item, SettingsActivity.class);
  }
}
