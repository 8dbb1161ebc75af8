/*
 * Base for text fields shown in a TextInputLayout. Subclasses choose the layout and decide,
 * through isChanged, which edits notify the form. A text watcher copies every edit into text, so a
 * Bundle save carries the latest typed text. readValue returns the trimmed text from the view,
 * with blank text as null.
 */
package no.calvadex.mobile.model.receipt;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import no.calvadex.mobile.model.watcher.SimpleTextWatcher;

public abstract class TextFormItem extends FormItem {
  private int maxLength;
  /**
   * Latest raw, untrimmed text; updated on every edit and used as the starting text in createView.
   */
  String text;

  protected TextFormItem(String key, String title, int maxLength, String text) {
    super(key, title);
    this.maxLength = maxLength;
    this.text = text;
  }

  protected TextFormItem(Bundle bundle) {
    super(bundle);
    maxLength = bundle.getInt("maxLength");
    text = bundle.getString("textValue");
  }

  @Override
  protected Bundle saveState() {
    Bundle bundle = new Bundle();
    bundle.putInt("maxLength", maxLength);
    bundle.putString("textValue", text.toString());
    return bundle;
  }

  @Override
  protected View createView(
      LayoutInflater layoutInflater, final ChangeListener changeListener, Context context) {
    // The layout's root must be a TextInputLayout that contains an EditText.
    TextInputLayout layout = (TextInputLayout) layoutInflater.inflate(getLayoutId(), null);
    layout.setHint(title);

    EditText editText = layout.getEditText();
    editText.setContentDescription(title);
    editText.setTag(getKey());
    // Set before setText, so the starting text is also cut to maxLength; with 50, a 60-character
    // value keeps only 50.
    editText.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(maxLength)
    });
    editText.setText(text);
    editText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public final void afterTextChanged(Editable editable) {
        final String newText = editable.toString();
        // Compared with the previous text before text is overwritten; swapping these steps would
        // always compare equal strings.
        boolean isDiscriminatory = isChanged(text, newText);
        text = newText;
        if (isDiscriminatory) {
          changeListener.onChange();
        }
      }
    });
    return layout;
  }

  protected abstract boolean isChanged(String oldText, String newText);

  @Override
  protected CharSequence readValue(View view) {
    final String value = ((TextInputLayout) view).getEditText().getEditableText().toString().trim();
    // Whitespace-only input counts as empty: "  " returns null.
    return value.length() == 0 ? null : value;
  }

  protected abstract int getLayoutId();
}
