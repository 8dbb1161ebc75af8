/*
 * Form item showing one radio button per entry of an ordered id-to-label map; its value is the id
 * of the checked option. Buttons are tagged with their ids. readPicked maps the RadioGroup's
 * checked view id back to that tag. pickedId carries the choice across Bundle saves and seeds the
 * check state when the view is built.
 */
package no.calvadex.mobile.model.receipt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;

public final class RadioGroupItem extends FormItem {
  private final LinkedHashMap<String, String> options;
  /**
   * Id of the chosen option, or null; refreshed from the view by readPicked.
   */
  private String pickedId;

  public RadioGroupItem(String key, String title, LinkedHashMap<String, String> options) {
    super(key, title);
    this.options = options;
    pickedId = null;
  }

  public RadioGroupItem(Bundle bundle) {
    super(bundle);
    // The key is written only when something was picked, so if it is absent the pick stays null.
    if (bundle.containsKey("pickedId")) {
      pickedId = bundle.getString("pickedId");
    }
    int size = bundle.getInt("size");
    options = new LinkedHashMap<>(size);
    for (int i = 0; i < size; i++) {
      options.put(bundle.getString("listKey" + i), bundle.getString("listValue" + i));
    }
  }

  @Override
  protected final Bundle saveState() {
    Bundle bundle = new Bundle();
    // Reads the live selection first. Without a view, the restored pickedId is saved again.
    readPicked();
    if (pickedId != null) {
      bundle.putString("pickedId", pickedId);
    }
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
    View view = layoutInflater.inflate(R.layout.contact_form_radiobuttons, null);

    TextView captionTxt = view.findViewById(R.id.titleTxt);
    if (title == null || title.length() == 0) {
      captionTxt.setVisibility(View.GONE);
    } else {
      captionTxt.setText(title);
    }

    RadioGroup radioButtonsGrp = (RadioGroup) view.findViewById(R.id.radioButtonsGrp);
    for (Map.Entry<String, String> entry : options.entrySet()) {
      RadioButton radioButton = (RadioButton) layoutInflater
          .inflate(R.layout.contact_form_radiobutton_item, null);
      radioButton.setTag(entry.getKey());
      radioButton.setText(entry.getValue());
      // Adding the button before checking it lets the group track it as its checked button.
      radioButtonsGrp.addView(radioButton);
      radioButton.setChecked(pickedId != null && pickedId.equals(entry.getKey()));
    }
    // Attached after the initial checks, so restoring a pick does not notify the ChangeListener.
    radioButtonsGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        changeListener.onChange();
      }
    });
    return view;
  }

  /**
   * Reads the checked button's tag; without a view the restored pick stays. -1 is RadioGroup's
   * value for no selection.
   */
  private void readPicked() {
    if (view == null) {
      return;
    }
    // Reset first, so a group with nothing checked yields null rather than an earlier pick.
    pickedId = null;
    RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioButtonsGrp);
    int checkedId = radioGroup.getCheckedRadioButtonId();

    if (checkedId == -1) {
      return;
    }
    // getCheckedRadioButtonId gives a view id; the button's tag holds the option id.
    RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
    pickedId = radioButton.getTag().toString();
  }

  @Override
  protected final CharSequence readValue(View view) {
    readPicked();
    // Example: with the button tagged "b" checked this returns "b"; with none checked it returns
    // null.
    return pickedId;
  }
}
