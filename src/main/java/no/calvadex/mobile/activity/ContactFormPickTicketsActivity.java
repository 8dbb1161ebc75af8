package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.calvadex.mobile.model.receipt.FormSection;
import no.calvadex.mobile.activity.fragment.ContactFormPickTicketsFragment;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Hosts ContactFormPickTicketsFragment, where the tickets of a contact form are picked. Up returns to ListContactFormsActivity.
 */
public class ContactFormPickTicketsActivity extends SingleFragmentActivity<ContactFormPickTicketsFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The toolbar title is the name of the form passed under "ContactForm".
    ToolbarHelper.setupToolbarTitle(this, new FormSection(getIntent().getBundleExtra("ContactForm")).name, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return handleHomeSelected(item, ListContactFormsActivity.class);
  }
}
