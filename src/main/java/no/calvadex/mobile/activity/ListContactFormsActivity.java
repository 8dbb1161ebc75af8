/*
 * Hosts ListContactFormsFragment under the contact form title. Menu selections go to
 * handleHomeSelected with InfoActivity as the home target. ContactFormPostedActivity opens this
 * screen from its own home button.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ListContactFormsFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class ListContactFormsActivity extends SingleFragmentActivity<ListContactFormsFragment> {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.contact_form, true);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    return handleHomeSelected(item, InfoActivity.class);
  }
}
