/*
 * Hosts ContactFormPostedFragment with a toolbar title taken from the "title" string extra, and
 * sends the home button to the contact form list instead of the default up handling.
 */
package no.calvadex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.calvadex.mobile.activity.fragment.ContactFormPostedFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class ContactFormPostedActivity extends SingleFragmentActivity<ContactFormPostedFragment> {
  public Map<Integer, View> viewCache = new LinkedHashMap();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbarTitle(this, this.getIntent().getStringExtra("title"), true);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // Home starts ListContactFormsActivity without calling finish on this activity. Returning true
    // marks the item as handled, so super is not reached for it.
    if (item.getItemId() == android.R.id.home) {
      Intent intent = new Intent(this, ListContactFormsActivity.class);
      this.startActivity(intent);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }
}
