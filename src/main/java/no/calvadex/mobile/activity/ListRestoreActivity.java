/*
 * Hosts ListRestoreFragment under the restore title and hands menu selections to
 * handleHomeSelected with SettingsActivity as the class given for home.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ListRestoreFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class ListRestoreActivity extends SingleFragmentActivity<ListRestoreFragment> {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.restore, true);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    return handleHomeSelected(item, SettingsActivity.class);
  }
}
