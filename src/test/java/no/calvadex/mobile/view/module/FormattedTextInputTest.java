/*
 * Builds a FormattedTextInput from an attribute set that names a field-length array resource and a
 * title. It then reaches the inner EditTexts by position among the TextInputLayout children of
 * input_group. The tests cover splitting text on dashes and joining it back, completeness,
 * uppercasing and overflow while typing, the Enter callback, and error state. The listener
 * registered in create counts Enter presses, and JUnit creates a new instance for each test
 * method, so the count starts at zero every time.
 */
package no.calvadex.mobile.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import no.akt.aktbillett.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A code typed into fields of fixed lengths, e.g. 3 and 4 for "ABC-DEFG". */
@RunWith(RobolectricTestRunner.class)
public class FormattedTextInputTest {
    private FormattedTextInput input;
    /**
     * Incremented only by onEnterPressed in the listener set up in create.
     */
    private int enterPresses;

    @Before
    public void create() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_NoActionBar);
        // The field lengths come from a resource array; the expectations below assume it gives two
        // fields of 3 and 4 characters.
        input = new FormattedTextInput(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fti_field_lengths, "@array/pickup_code_field_lengths")
                .addAttribute(R.attr.fti_title, "Pickup code")
                .build());
        input.setTextChangedListener(new FormattedTextInput.InputListener() {
            @Override public void onTextChanged() {}
            @Override public void onEnterPressed() { enterPresses++; }
        });
    }

    /**
     * Counts only TextInputLayout children and skips any other views in the group, so index 0 is
     * the first text field.
     */
    private EditText field(int index) {
        LinearLayout group = input.findViewById(R.id.input_group);
        int found = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextInputLayout) {
                if (found++ == index) return ((TextInputLayout) group.getChildAt(i)).getEditText();
            }
        }
        // Reached when the group has fewer text fields than the requested index.
        throw new AssertionError("no field " + index);
    }

    @Test
    public void textIsSplitIntoTheFieldsAndJoinedWithDashes() {
        // Before anything is entered, getInputText returns null, not an empty string.
        assertNull(input.getInputText());
        input.setInputText("ABC-DEFG");
        assertEquals("ABC", field(0).getText().toString());
        assertEquals("DEFG", field(1).getText().toString());
        assertTrue(input.isComplete());
        // The parts are joined back with a dash between them.
        assertEquals("ABC-DEFG", input.getInputText());

        // parts longer than their field are cut, and too long text is ignored
        input.setInputText("ABCD-EF");
        // "ABCD" is cut to the first field's three characters.
        assertEquals("ABC", field(0).getText().toString());
        // Not complete, because the second field holds only "EF", 2 of its 4 characters.
        assertFalse(input.isComplete());
        input.setInputText("ABC-DEFGHIJ");
        // "DEFGHIJ" is longer than four, so the whole text is ignored and field 1 keeps "EF" from
        // the previous call.
        assertEquals("EF", field(1).getText().toString());

        input.setInputText(null);
        // Null empties the fields instead of throwing.
        assertEquals("", field(0).getText().toString());
    }

    @Test
    public void typingUppercasesAndOverflowsIntoTheNextField() {
        EditText first = field(0);
        first.setText("abc");
        // Lowercase input is converted to uppercase.
        assertEquals("ABC", first.getText().toString());

        first.setText("");
        first.append("ABCD");
        // The fourth appended character does not fit in three, so it moves into the next field.
        assertEquals("ABC", first.getText().toString());
        assertEquals("D", field(1).getText().toString());
    }

    @Test
    public void typingInTheMiddleOfAFullFieldDropsTheTypedCharacter() {
        EditText first = field(0);
        first.setText("ABC");
        first.setSelection(1);
        first.getText().insert(1, "X");
        // The field is already full, so the insertion at index 1 is dropped and the text stays
        // "ABC".
        assertEquals("ABC", first.getText().toString());
    }

    @Test
    public void enterIsReportedAndErrorsComeAndGo() {
        // IME_ACTION_GO from the second field reaches onEnterPressed.
        field(1).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(1, enterPresses);
        field(1).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // IME_ACTION_NEXT does not count as Enter, so the count stays at one.
        assertEquals(1, enterPresses);

        input.setErrorMessage("Unknown code");
        assertTrue(input.hasError());
        input.clearError();
        // clearError resets what hasError reports.
        assertFalse(input.hasError());
    }
}
