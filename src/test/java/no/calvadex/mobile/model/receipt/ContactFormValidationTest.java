/*
 * Checks contact forms built from cached JSON: ContactFormCache parses each form into a
 * FormSection whose items each make a view, report whether they hold a value, and give the JSON to
 * post. Tests inflate item views with getOrCreateView, passing a callback that counts change
 * signals, then type text or tick boxes and check hasValue, toJson and the signal count. The last
 * test saves the cache to a Bundle, builds a new cache from it and checks that typed and ticked
 * values come back in new views.
 */
package no.calvadex.mobile.model.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.atomic.AtomicInteger;

import no.akt.aktbillett.R;
import no.calvadex.mobile.base.StringPrefs;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.ContactFormCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contact forms from the cached JSON: which fields count as filled in, what is posted, and what survives saved state. */
@RunWith(RobolectricTestRunner.class)
public class ContactFormValidationTest {

    /**
     * Material text fields are inflated under the app theme, hence the wrapper around the
     * application.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final LayoutInflater inflater = LayoutInflater.from(context);

    /**
     * The value is spliced in as raw JSON, so callers pass an object literal, not a quoted string.
     */
    private static String field(String key, String value) {
        return "{\"Key\":\"" + key + "\",\"Value\":" + value + "}";
    }

    private ContactFormCache parse(String fields) {
        // The factory returns a CachedData for the requested type; the contact form type gives a
        // ContactFormCache.
        ContactFormCache cache = (ContactFormCache) CachedData.create(context, CachedData.DataType.CONTACT_FORM);
        // setJson parses at once, so a bad field makes this call throw an EndpointException.
        cache.setJson("{\"ContactForms\":[{\"ContactFormID\":4,\"Name\":\"Complaint\",\"Fields\":[" + fields + "]}]}");
        return cache;
    }

    private static EditText edit(View view) {
        // Only text items return a TextInputLayout; a checkbox item's view would fail this cast.
        return ((TextInputLayout) view).getEditText();
    }

    @Test
    public void fieldsAreParsedInOrderAndUnknownTypesRejectTheForm() {
        // The stored value for key "name" is what the item with that CacheID shows once its view
        // exists.
        StringPrefs.putString("name", "Kari", context);
        ContactFormCache cache = parse(
                field("Text", "{\"Type\":\"TextBox\",\"Title\":\"Message\",\"MaxLength\":10}") + ","
                + field("Name", "{\"Type\":\"TextLine\",\"Title\":\"Name\",\"MaxLength\":40,\"CacheID\":\"name\"}") + ","
                + field("Mail", "{\"Type\":\"TexLineEmail\",\"Title\":\"E-mail\",\"MaxLength\":80}") + ","
                + field("Where", "{\"Type\":\"CheckBox\",\"Title\":\"Where\",\"Options\":[{\"ID\":\"bus\",\"Title\":\"Bus\"},{\"ID\":\"boat\",\"Title\":\"Boat\"},{\"ID\":\"train\",\"Title\":\"Train\"}]}"));

        // Items keep the order of the Fields array, so index 2 is the e-mail line and index 3 the
        // checkbox group.
        FormSection form = cache.forms[0];
        assertEquals(4, form.id);
        assertEquals("Complaint", form.name);
        assertEquals(4, form.items.length);
        assertTrue(form.items[0] instanceof PlainTextItem);
        assertTrue(form.items[1] instanceof CachedTextItem);
        assertTrue(form.items[3] instanceof CheckboxGroupItem);
        assertTrue(form.getEmailItem() == form.items[2]);
        // None of these field types counts as the form's special item, so the lookup finds
        // nothing.
        assertNull(form.findSpecialItem());

        // The cached line is prefilled from its stored value.
        View name = form.items[1].getOrCreateView(inflater, () -> { }, context);
        assertEquals("Kari", edit(name).getText().toString());
        assertTrue(form.items[1].hasValue());

        // An unknown type, an empty type and a text box without MaxLength each reject the whole
        // form.
        for (String bad : new String[]{
                field("X", "{\"Type\":\"Signature\",\"Title\":\"Sign\"}"),
                field("X", "{\"Type\":\"\",\"Title\":\"Empty\"}"),
                field("X", "{\"Type\":\"TextBox\",\"Title\":\"No length\"}")}) {
            try {
                parse(bad);
                // Reached only when parsing did not throw; the offending JSON is the failure
                // message.
                fail(bad);
            } catch (EndpointException e) {
                assertEquals(5013, e.code);
            }
        }
    }

    @Test
    public void plainTextCountsOnlyNonBlankInputAndSignalsOnlyFlips() throws Exception {
        PlainTextItem item = new PlainTextItem("Text", "Message", 10);
        assertFalse(item.hasValue());
        // Before its view exists and with no text, the item posts nothing at all.
        assertNull(item.toJson());
        AtomicInteger changes = new AtomicInteger();
        // The callback is counted to see when the item reports a change.
        View view = item.getOrCreateView(inflater, changes::incrementAndGet, context);

        // Blank input is not a value, and since the state did not change no signal is sent.
        edit(view).setText("   ");
        assertFalse(item.hasValue());
        assertEquals(0, changes.get());
        // "Late" flips the item to having a value (one signal); "Late bus" keeps it there and
        // sends none.
        edit(view).setText("Late");
        edit(view).setText("Late bus");
        assertEquals(1, changes.get());
        // The length filter cuts the text to MaxLength ("  The bus "), blanks included; the value is trimmed.
        edit(view).setText("  The bus was late again  ");
        JSONObject json = item.toJson();
        assertEquals("Text", json.getString("Key"));
        assertEquals("The bus", json.getString("Value"));
        // Emptying the field flips back to no value, the second signal.
        edit(view).setText("");
        assertEquals(2, changes.get());
        // Once the view exists an empty item still posts its Key, just without a Value.
        assertFalse(item.toJson().has("Value"));
    }

    @Test
    public void emailCountsOnlyValidAddressesAndShowsTheErrorOnLeavingTheField() throws Exception {
        EmailItem item = new EmailItem("Mail", "E-mail", 80, context);
        AtomicInteger changes = new AtomicInteger();
        TextInputLayout layout = (TextInputLayout) item.getOrCreateView(inflater, changes::incrementAndGet, context);
        assertNull(item.getValue());

        // An address without a domain ending is not a value, so no signal yet.
        layout.getEditText().setText("kari@example");
        assertFalse(item.hasValue());
        assertEquals(0, changes.get());
        // The first valid address flips the state and sends one signal.
        layout.getEditText().setText("kari@example.com");
        assertEquals(1, changes.get());
        assertEquals("kari@example.com", item.getValue().toString());
        assertEquals("kari@example.com", item.toJson().getString("Value"));

        // Going back to an invalid address flips again, giving the second signal, and clears the
        // value.
        layout.getEditText().setText("kari.example.com");
        assertEquals(2, changes.get());
        assertNull(item.getValue());
        // Calling the focus listener with false stands in for the user leaving the field, which
        // shows the error.
        layout.getEditText().getOnFocusChangeListener().onFocusChange(layout.getEditText(), false);
        assertEquals(context.getString(R.string.invalid_email_address), layout.getError().toString());
        // Focusing the field again clears the error.
        layout.getEditText().getOnFocusChangeListener().onFocusChange(layout.getEditText(), true);
        assertNull(layout.getError());
        // Blank input shows no error on leaving, so an untouched optional field is not flagged.
        layout.getEditText().setText(" ");
        layout.getEditText().getOnFocusChangeListener().onFocusChange(layout.getEditText(), false);
        assertNull(layout.getError());
    }

    @Test
    public void checkedBoxesArePostedInOptionOrderAndKeptInSavedState() throws Exception {
        ContactFormCache cache = parse(
                field("Text", "{\"Type\":\"TextBox\",\"Title\":\"Message\",\"MaxLength\":100}") + ","
                + field("Where", "{\"Type\":\"CheckBox\",\"Title\":\"Where\",\"Options\":[{\"ID\":\"bus\",\"Title\":\"Bus\"},{\"ID\":\"boat\",\"Title\":\"Boat\"},{\"ID\":\"train\",\"Title\":\"Train\"}]}"));
        FormSection form = cache.forms[0];
        AtomicInteger changes = new AtomicInteger();
        View text = form.items[0].getOrCreateView(inflater, changes::incrementAndGet, context);
        View boxes = form.items[1].getOrCreateView(inflater, changes::incrementAndGet, context);
        // The group holds one CheckBox per option in option order, tagged with the option ID.
        ViewGroup group = boxes.findViewById(R.id.checkboxesGrp);
        assertEquals(3, group.getChildCount());
        assertEquals("Boat", ((CheckBox) group.getChildAt(1)).getText().toString());

        ((CheckBox) group.findViewWithTag("train")).setChecked(true);
        ((CheckBox) group.findViewWithTag("bus")).setChecked(true);
        // Each tick sends a signal, unlike text items, which signal only when the filled-in state
        // flips.
        assertEquals(2, changes.get());
        assertTrue(form.items[1].hasValue());
        edit(text).setText("Wet seats");

        // The posted value lists the checked ids in option order, not click order.
        assertEquals("bus;train", form.items[1].toJson().getString("Value"));

        // The bundle is taken after typing, so it captures the current view state of both items.
        Bundle saved = cache.toBundle();
        ContactFormCache restored = new ContactFormCache(context, saved);
        FormSection again = restored.forms[0];
        assertEquals("Complaint", again.name);
        // The restored item shows the saved text in its new view and posts the same value.
        View restoredText = again.items[0].getOrCreateView(inflater, () -> { }, context);
        assertEquals("Wet seats", again.items[0].toJson().getString("Value"));
        assertEquals("Wet seats", edit(restoredText).getText().toString());
        ViewGroup restoredGroup = again.items[1].getOrCreateView(inflater, () -> { }, context).findViewById(R.id.checkboxesGrp);
        assertTrue(((CheckBox) restoredGroup.findViewWithTag("bus")).isChecked());
        assertFalse(((CheckBox) restoredGroup.findViewWithTag("boat")).isChecked());
    }
}
