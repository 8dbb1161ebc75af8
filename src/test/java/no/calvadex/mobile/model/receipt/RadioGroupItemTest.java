/*
 * Checks RadioGroupItem, a single-choice contact form field: its view shows the title and one
 * radio button per option, the checked option's key is posted, and the pick survives saving to a
 * Bundle and restoring, even if the restored item is saved again before it makes a view.
 */
package no.calvadex.mobile.model.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import no.akt.aktbillett.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A contact form's single-choice field: its view, the picked option in the posted JSON, and its saved state. */
@RunWith(RobolectricTestRunner.class)
public class RadioGroupItemTest {

    @Test
    public void pickedOptionIsPostedAndSurvivesSavedState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // LinkedHashMap keeps insertion order, so "full" is the second button.
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        options.put("late", "The bus was late");
        options.put("full", "The bus was full");
        RadioGroupItem item = new RadioGroupItem("Reason", "What happened?", options);
        AtomicInteger changes = new AtomicInteger();

        View view = item.getOrCreateView(LayoutInflater.from(app), changes::incrementAndGet, app);
        assertEquals("What happened?", ((TextView) view.findViewById(R.id.titleTxt)).getText().toString());
        RadioGroup group = view.findViewById(R.id.radioButtonsGrp);
        assertEquals(2, group.getChildCount());
        assertFalse(item.hasValue());

        ((RadioButton) group.getChildAt(1)).setChecked(true);
        assertEquals(1, changes.get());
        JSONObject json = item.toJson();
        assertEquals("Reason", json.getString("Key"));
        // The posted value is the option key, not its label.
        assertEquals("full", json.getString("Value"));

        Bundle saved = item.toBundle();
        // The bundle carries the item's class name under "className".
        assertEquals(RadioGroupItem.class.getName(), saved.getString("className"));
        // saved again before its view is made (a second rotation), the pick stays
        assertEquals("full", new RadioGroupItem(saved).toBundle().getString("pickedId"));
        RadioGroupItem restored = new RadioGroupItem(saved);
        View again = restored.getOrCreateView(LayoutInflater.from(app), () -> { }, app);
        RadioGroup restoredGroup = again.findViewById(R.id.radioButtonsGrp);
        // The restored pick is applied to the new view, so the second button starts checked.
        assertTrue(((RadioButton) restoredGroup.getChildAt(1)).isChecked());
        assertEquals("full", restored.toJson().getString("Value"));
    }
}
