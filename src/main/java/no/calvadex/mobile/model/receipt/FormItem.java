/*
 * Base type for form fields: holds a key and title, builds its view once through getOrCreateView,
 * and reads the current value from that view. toBundle stores subclass state from saveState plus
 * key, title and the concrete class name. FormSection uses that name to rebuild the item through
 * its Bundle constructor. Until a view exists, hasValue is false and toJson returns null.
 */
package no.calvadex.mobile.model.receipt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import no.calvadex.mobile.model.BundleSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FormItem implements BundleSerializable {
  protected final String key;
  protected final String title;

  /**
   * Assigned only by getOrCreateView; subclasses read it to refresh labels or collect state.
   */
  protected View view;

  protected FormItem(String key, String title) {
    this.key = key;
    this.title = title;
  }

  protected FormItem(Bundle bundle) {
    key = bundle.getString("key");
    title = bundle.getString("title");
  }

  protected abstract Bundle saveState();

  @Override
  public final Bundle toBundle() {
    Bundle bundle = saveState();
    bundle.putString("key", key);
    bundle.putString("title", title);
    // Reloading by this name needs a public constructor taking a Bundle in each subclass.
    bundle.putString("className", getClass().getName());
    return bundle;
  }

  protected abstract View createView(
      LayoutInflater layoutInflater, ChangeListener changeListener, Context context);

  public final View getOrCreateView(
      LayoutInflater layoutInflater, ChangeListener changeListener, Context context) {
    if (view != null) {
      return view;
    }
    view = createView(layoutInflater, changeListener, context);
    return view;
  }

  protected final Object getKey() {
    return key;
  }

  protected abstract CharSequence readValue(View view);

  public final boolean hasValue() {
    // Subclasses return null for blank or invalid input, which counts as no value.
    return view != null && readValue(view) != null;
  }

  public final View getView() {
    return view;
  }

  public void attach(Context context) {
    // no-op by default
  }

  public final JSONObject toJson() throws JSONException {
    if (view == null) {
      return null;
    }

    // A null value makes JSONObject.put remove "Value", so only "Key" is emitted.
    return new JSONObject()
        .put("Key", key)
        .put("Value", readValue(view));
  }
}
