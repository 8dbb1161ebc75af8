/*
 * Free-text field that starts empty, uses the contact_form_textbox layout, and notifies only when
 * the text switches between blank and non-blank.
 */
package no.calvadex.mobile.model.receipt;

import android.os.Bundle;

import no.akt.aktbillett.R;

public final class PlainTextItem extends TextFormItem {
  public PlainTextItem(String key, String title, int maxLength) {
    super(key, title, maxLength, "");
  }

  public PlainTextItem(Bundle bundle) {
    super(bundle);
  }

  @Override
  protected final boolean isChanged(String oldText, String newText) {
    return (!oldText.trim().isEmpty()) != (!newText.trim().isEmpty());
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.contact_form_textbox;
  }
}
