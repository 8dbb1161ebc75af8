/*
 * Single-line text field for an email address, prefilled from EmailPreferences, that shows an
 * error when the text fails the Apache Commons EmailValidator. Validity is checked once when the
 * view is built and again each time the field loses focus. The error is cleared when the field
 * gains focus. readValue yields only valid addresses, so hasValue and toJson treat an invalid
 * entry as empty.
 */
package no.calvadex.mobile.model.receipt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import no.akt.aktbillett.R;
import no.calvadex.mobile.cloudbackup.EmailPreferences;

import org.apache.commons.validator.routines.EmailValidator;

public final class EmailItem extends TextFormItem {
  public EmailItem(String key, String title, int maxLength, Context context) {
    super(key, title, maxLength, EmailPreferences.getEmailAddress(context).toString());
  }

  public EmailItem(Bundle bundle) {
    super(bundle);
  }

  @Override
  protected final View createView(
      LayoutInflater layoutInflater, final ChangeListener changeListener, final Context context) {
    final View contentView = super.createView(layoutInflater, changeListener, context);
    // If the root is not a TextInputLayout, the view is returned with no validation attached.
    if (!(contentView instanceof TextInputLayout)) {
      return contentView;
    }
    final TextInputLayout layout = (TextInputLayout) contentView;
    // Uses the parent readValue to get the raw trimmed text, skipping this class's validity
    // filter; blank text gives null and no error.
    CharSequence initialValue = super.readValue(contentView);
    if (initialValue != null) {
      if (EmailValidator.getInstance().isValid(initialValue.toString()) == false) {
        layout.setError(contentView.getContext().getString(R.string.invalid_email_address));
      }
    }
    layout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          layout.setError(null);
        } else {
          // EmailItem.super reaches TextFormItem.readValue from inside the anonymous listener, so
          // invalid text is seen rather than filtered to null.
          CharSequence value = EmailItem.super.readValue(layout);
          if (value == null || EmailValidator.getInstance().isValid(value.toString())) {
            return;
          }
          layout.setError(contentView.getContext().getString(R.string.invalid_email_address));
        }
      }
    });
    return contentView;
  }

  @Override
  protected final boolean isChanged(String oldText, String newText) {
    boolean wasValid = EmailValidator.getInstance().isValid(oldText);
    boolean isValid = EmailValidator.getInstance().isValid(newText);
    return wasValid != isValid;
  }

  @Override
  protected final CharSequence readValue(View view) {
    if (view == null) {
      return null;
    }
    CharSequence textValue = super.readValue(view);
    // An invalid address is reported as null, the same as an empty field.
    if (textValue != null && EmailValidator.getInstance().isValid(textValue.toString())) {
      return textValue;
    } else {
      return null;
    }
  }

  public final CharSequence getValue() {
    return readValue(getView());
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.contact_form_textline_email;
  }
}
