/*
 * Hosts ChangePasswordFragment under the change password toolbar title. Every menu selection goes
 * to the inherited handleHomeSelected, with SettingsActivity as the class given for the home case.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ChangePasswordFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class ChangePasswordActivity extends SingleFragmentActivity<ChangePasswordFragment> {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.change_password, true);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    return handleHomeSelected(item, SettingsActivity.class);
  }
}
