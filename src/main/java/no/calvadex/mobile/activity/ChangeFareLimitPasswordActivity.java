/*
 * Settings screen for the fare limit password. It hosts ChangeFareLimitPasswordFragment, which
 * does the work; this class only sets the toolbar title and passes menu selections to
 * handleHomeSelected with SettingsActivity as the home target.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ChangeFareLimitPasswordFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class ChangeFareLimitPasswordActivity extends SingleFragmentActivity<ChangeFareLimitPasswordFragment> {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.fare_limit_password, true);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    return handleHomeSelected(item, SettingsActivity.class);
  }
}
