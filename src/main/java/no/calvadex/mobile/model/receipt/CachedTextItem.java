/*
 * Single-line text field whose starting text is read from StringPrefs under cacheId, and whose
 * current value is written back there when attach runs. This lets the entry carry over to the next
 * form. cacheId is saved in the Bundle next to the parent's state, so a restored item writes to
 * the same entry.
 */
package no.calvadex.mobile.model.receipt;

import android.content.Context;
import android.os.Bundle;

import no.akt.aktbillett.R;
import no.calvadex.mobile.base.StringPrefs;

public final class CachedTextItem extends TextFormItem {
  private String cacheId;

  public CachedTextItem(String key, String title, int maxLength, String cacheId, Context context) {
    super(key, title, maxLength, StringPrefs.getString(cacheId, context));
    this.cacheId = cacheId;
  }

  public CachedTextItem(Bundle bundle) {
    super(bundle);
    cacheId = bundle.getString("cacheId");
  }

  @Override
  protected final Bundle saveState() {
    Bundle bundle = super.saveState();
    bundle.putString("cacheId", cacheId);
    return bundle;
  }

  @Override
  public final void attach(Context context) {
    // Stores what readValue returns: the trimmed text, or null when the field is blank.
    StringPrefs.putString(cacheId, readValue(getView()), context);
  }

  @Override
  protected final boolean isChanged(String oldText, String newText) {
    // Notifies only when the field flips between blank and non-blank: "" to "a" fires, but "a" to
    // "ab" does not.
    return (!oldText.trim().isEmpty()) != (!newText.trim().isEmpty());
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.contact_form_textline;
  }
}
