/*
 * Tests PhoneNumberEditText while it sits inside a TextInputLayout, because the error text is read
 * back from the layout. Text goes in through append, setText and direct edits of the Editable.
 * Each test then checks the reformatted field text, the parsed number, the value listener or the
 * keyboard action callback.
 */
package no.calvadex.mobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.EditorInfo;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.phone.PhoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Digits are formatted as a phone number of the field's country while typing. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberEditTextTest {
    private PhoneNumberEditText edit;
    /**
     * The parent layout, which shows the field's error and lets the test read it back with
     * getError.
     */
    private TextInputLayout layout;

    @Before
    public void create() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_NoActionBar);
        // An empty attribute set leaves the view on its defaults; the first test shows that the
        // default country code is +47.
        edit = new PhoneNumberEditText(context, Robolectric.buildAttributeSet().build());
        layout = new TextInputLayout(context);
        layout.addView(edit);
    }

    @Test
    public void norwegianDigitsAreGroupedAndParsed() {
        edit.append("91234567");
        assertEquals("91 23 45 67", edit.getText().toString());
        // Spaces are removed so the check does not depend on how the international form is
        // grouped.
        assertEquals("+4791234567", edit.getEnteredPhoneNumber().formatInternational().replace(" ", ""));

        // deleting a space deletes the digit before it too
        edit.getText().delete(2, 3);
        // Deleting index 2, the space after "91", also removes the "1" before it; the remaining
        // digits 9234567 are regrouped in pairs as "92 34 56 7".
        assertEquals("92 34 56 7", edit.getText().toString());

        // separators typed by the user are dropped before formatting
        edit.setText("");
        edit.setText("912-345");
        // Only the digits 912345 are kept and grouped in pairs.
        assertEquals("91 23 45", edit.getText().toString());
    }

    @Test
    public void otherCountryCodeFormatsByThatCountry() {
        // 46 is Sweden's calling code, so the same kind of input is grouped by that country's
        // pattern instead of in pairs.
        edit.setCountryCode(46);
        edit.append("0701234567");
        assertEquals("070-123 45 67", edit.getText().toString());
    }

    @Test
    public void fullInternationalNumberGoesToTheListenerAndClearsTheField() {
        List<PhoneNumber> entered = new ArrayList<>();
        // The listener is a public field assigned directly; it records each number it is handed.
        edit.valueChangeListener = entered::add;
        edit.setText("+4791234567");
        assertEquals(1, entered.size());
        assertTrue(entered.get(0).isValid());
        // A full number with a + prefix goes to the listener, and the field is left empty.
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void editingClearsTheErrorAndEnterCallsBack() {
        edit.setErrorText("Invalid number");
        // setErrorText shows the message through the enclosing TextInputLayout.
        assertEquals("Invalid number", layout.getError());
        edit.append("9");
        // Any edit removes the error.
        assertNull(layout.getError());

        int[] presses = {0};
        edit.setOnKeyboardEnterPressedListener(ignored -> presses[0]++);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Only IME_ACTION_DONE calls the listener; IME_ACTION_NEXT is ignored.
        assertEquals(1, presses[0]);
        // Autofill is switched off for the field.
        assertFalse(edit.getAutofillType() != android.view.View.AUTOFILL_TYPE_NONE);
    }
}
