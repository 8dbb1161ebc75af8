/*
 * Hosts InfoFragment under the info menu title. Menu selections go to handleHomeSelected with
 * MainActivity as the target passed for home.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.InfoFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class InfoActivity extends SingleFragmentActivity<InfoFragment> {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.menu_info, true);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    return handleHomeSelected(item, MainActivity.class);
  }
}
