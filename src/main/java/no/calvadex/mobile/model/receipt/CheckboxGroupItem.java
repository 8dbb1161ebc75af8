/*
 * Form item showing one checkbox per entry of an ordered id-to-label map, and reporting the
 * checked ids joined with ';'. Each checkbox is tagged with its id. collectChecked uses that tag
 * to rebuild checkedIds from the view, and createView reads checkedIds to restore the checks. The
 * map is saved as indexed listKey/listValue pairs, so option order survives a Bundle round trip.
 */
package no.calvadex.mobile.model.receipt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.JoinKt;

public final class CheckboxGroupItem extends FormItem {
  /**
   * Option id to label, in display order; the ids also serve as checkbox tags.
   */
  private final LinkedHashMap<String, String> options;
  /**
   * Ids of checked options; current only right after collectChecked, and used to seed the boxes in
   * createView.
   */
  private final ArrayList<String> checkedIds;

  public CheckboxGroupItem(
      String key, String title, LinkedHashMap<String, String> options) {
    super(key, title);
    this.options = options;
    checkedIds = new ArrayList<>();
  }

  public CheckboxGroupItem(Bundle bundle) {
    super(bundle);
    checkedIds = bundle.getStringArrayList("checkedIdsList");
    int size = bundle.getInt("size");
    options = new LinkedHashMap<>(size);
    // Rebuilds the map from listKey0/listValue0, listKey1/listValue1 and so on, keeping the saved
    // order.
    for (int i = 0; i < size; i++) {
      options.put(bundle.getString("listKey" + i), bundle.getString("listValue" + i));
    }
  }

  @Override
  protected final Bundle saveState() {
    Bundle bundle = new Bundle();
    // Refresh checkedIds from the live checkboxes first. With no view the restored list is kept
    // as it is.
    if (view != null) {
      collectChecked();
    }
    bundle.putStringArrayList("checkedIdsList", checkedIds);
    bundle.putInt("size", options.size());
    int i = 0;
    for (Map.Entry<String, String> entry : options.entrySet()) {
      bundle.putString("listKey" + i, entry.getKey());
      bundle.putString("listValue" + i, entry.getValue());
      i++;
    }
    return bundle;
  }

  @Override
  protected final View createView(
      LayoutInflater layoutInflater, final ChangeListener changeListener, Context context) {
    View view = layoutInflater.inflate(R.layout.contact_form_checkboxes, null);
    TextView captionTxt = view.findViewById(R.id.titleTxt);
    if (title == null || title.length() == 0) {
      captionTxt.setVisibility(View.GONE);
    } else {
      captionTxt.setText(title);
    }
    ((TextView) view.findViewById(R.id.titleTxt)).setText(title);

    // One listener shared by all boxes: any toggle notifies, whatever the new state.
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        changeListener.onChange();
      }
    };

    ViewGroup checkboxGrp = (ViewGroup) view.findViewById(R.id.checkboxesGrp);
    for (Map.Entry<String, String> entry : options.entrySet()) {
      CheckBox checkBox = (CheckBox) layoutInflater
          .inflate(R.layout.contact_form_checkbox_item, null);
      // The tag lets collectChecked find this box again by option id.
      checkBox.setTag(entry.getKey());
      checkBox.setText(entry.getValue());
      checkBox.setChecked(checkedIds.contains(entry.getKey()));
      checkBox.setOnCheckedChangeListener(checkListener);

      checkboxGrp.addView(checkBox);
    }
    return view;
  }

  private void collectChecked() {
    // Cleared before the view check, so with no view the list ends up empty; this is why saveState
    // only calls it when a view exists.
    checkedIds.clear();
    if (view == null) {
      return;
    }
    ViewGroup checkboxesGrp = (ViewGroup) view.findViewById(R.id.checkboxesGrp);
    for (Map.Entry<String, String> entry : options.entrySet()) {
      // A box not found by tag counts as unchecked.
      CheckBox checkBox = checkboxesGrp.findViewWithTag(entry.getKey());
      if (checkBox != null && checkBox.isChecked()) {
        checkedIds.add(entry.getKey());
      }
    }
  }

  @Override
  protected final CharSequence readValue(View view) {
    collectChecked();
    // Example: boxes "a" and "c" checked gives "a;c" in option order; none checked gives null, so
    // hasValue is false.
    return checkedIds.isEmpty() ? null : JoinKt.joinCollection(checkedIds, ";");
  }
}
