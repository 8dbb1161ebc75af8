/*
 * Shows one contact form. The toolbar title comes from the name of a FormSection rebuilt from the
 * "ContactForm" bundle extra, and ContactFormFragment fills the screen.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;

import no.calvadex.mobile.activity.fragment.ContactFormFragment;
import no.calvadex.mobile.model.receipt.FormSection;
import no.calvadex.mobile.util.ToolbarHelper;

public class ContactFormActivity extends SingleFragmentActivity<ContactFormFragment> {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle receiptBundle = getIntent().getBundleExtra("ContactForm");
    FormSection receipt = new FormSection(receiptBundle);
    ToolbarHelper.setupToolbarTitle(this, receipt.name, true);
  }
}
