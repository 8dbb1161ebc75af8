/*
 * Splits one code into several fields, one per entry of an integer array resource, and reads them
 * back joined by hyphens. The constructor reads the field lengths, builds the fields with
 * separators, and then attaches a text watcher, an enter listener and a touch listener to each.
 * The watcher upper-cases input, moves overflow into the next field and steps back to the previous
 * field when one is emptied. setInputText and getInputText convert between the fields and a
 * hyphenated string, and isComplete gates getInputText. A single error text stands in for the
 * footer while errors are marked on every field.
 */
package no.calvadex.mobile.view.module;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.watcher.SimpleTextWatcher;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.ContextAwareEditText;

public class FormattedTextInput extends LinearLayout {

    private final LayoutInflater inflater;
    private final TextView errorText;
    private final TextView footerText;
    private boolean suggestionsEnabled;

    /**
     * One entry per field, giving its maximum length; the array also sets the number of fields.
     */
    private int[] inputLengths;
    private String[] inputDescriptions;
    private TextInputLayout[] inputLayouts;

    private InputListener listener;

    public interface InputListener {
        void onTextChanged();

        void onEnterPressed();
    }

    public FormattedTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.formatted_text_input, this, true);
        footerText = findViewById(R.id.footer_txt);
        errorText = findViewById(R.id.error_txt);
        final Resources resources = getResources();
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FormattedTextInput);
        // This index holds the required field-length array; a missing reference throws, since no
        // field can be built without it.
        int inputLengthsId = typedArray.getResourceId(1, 0);
        if (inputLengthsId == 0) {
            throw new IllegalArgumentException("\"inputFieldLength\" reference missing");
        }
        inputLengths = resources.getIntArray(inputLengthsId);
        inputLayouts = new TextInputLayout[inputLengths.length];
        // The descriptions are optional; buildInputFields gives a field none when the array is
        // absent or too short.
        int inputDescriptionsId = typedArray.getResourceId(0, 0);
        if (inputDescriptionsId != 0) {
            inputDescriptions = resources.getStringArray(inputDescriptionsId);
        } else {
            inputDescriptions = null;
        }
        TextView titleTxt = findViewById(R.id.title_txt);
        CharSequence title = typedArray.getText(4);
        // An empty or missing title hides the title view.
        titleTxt.setVisibility(!TextUtils.isEmpty(title) ? VISIBLE : GONE);
        titleTxt.setText(title);
        TextView footerTxt = findViewById(R.id.footer_txt);
        footerTxt.setText(typedArray.getText(2));
        suggestionsEnabled = typedArray.getBoolean(3, false);
        typedArray.recycle();
        buildInputFields();

        // Only the first field gets the paste callback, and the cast requires the field layout to
        // use ContextAwareEditText.
        final ContextAwareEditText field = (ContextAwareEditText) inputLayouts[0].getEditText();

        if (field != null) {
            field.setContextMenuItemClickCallback(this::handlePaste);
        }

        // Listeners are attached only after buildInputFields has filled inputLayouts, because each
        // one looks up its field by index.
        for (int i = 0; i < inputLayouts.length; i++) {
            setupTextWatcher(i);
            setupEnterListener(i);
            setupTouchListener(i);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;

        // Each field's text is looked up by the same per-index key onSaveInstanceState writes; a
        // missing key sets null, which shows empty text.
        for (int i = 0; i < inputLayouts.length; ++i) {
            if (inputLayouts[i].getEditText() != null) {
                inputLayouts[i].getEditText().setText(bundle.getString(getStateKey(i)));
            }
        }

        final String errorMessage = bundle.getString("errorMessage");
        // The save side writes an empty string when there is no error, so only a real message is
        // restored.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            setErrorMessage(errorMessage);
        }

        super.onRestoreInstanceState(bundle.getParcelable("superInstanceState"));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putParcelable("superInstanceState", super.onSaveInstanceState());

        for (int i = 0; i < inputLayouts.length; ++i) {
            if (inputLayouts[i].getEditText() != null) {
                bundle.putString(getStateKey(i), this.inputLayouts[i].getEditText().getEditableText().toString());
            }
        }

        // hasError reads the error view's visibility, so this saves the message only while it is
        // on screen.
        bundle.putString("errorMessage", hasError() ? errorText.getText().toString() : "");

        return bundle;
    }

    private static String getStateKey(int position) {
        return "inputField" + position;
    }

    private void setupEnterListener(final int index) {
        final EditText editText = inputLayouts[index].getEditText();
        if (editText == null) {
            return;
        }
        editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The event is consumed only when it is an enter action and a listener is set; otherwise
        // the default editor handling runs.
        if (Locales.isEnterAction(actionId) && listener != null) {
            listener.onEnterPressed();
            return true;
        }
        return false;
    }

    private void setupTouchListener(final int index) {
        final EditText editText = inputLayouts[index].getEditText();
        if (editText == null) {
            return;
        }
        editText.setOnTouchListener((v, event) -> onFieldTouch(v, event));
    }

    private boolean onFieldTouch(View v, MotionEvent event) {
        // Returning false never consumes the touch, so the field keeps its normal focus and cursor
        // behaviour.
        return false;
    }

    private void setupTextWatcher(final int index) {
        EditText field = inputLayouts[index].getEditText();
        if (field == null) {
            return;
        }
        field.addTextChangedListener(new SimpleTextWatcher() {
            private static int getSelectionStartSafely(EditText field) {
                try {
                    // Falls back to 0 if the selection lookup throws.
                    return field.getSelectionStart();
                } catch (Exception e) {
                    return 0;
                }
            }

            @Override
            public final void afterTextChanged(Editable s) {
                String upper;
                // Each lowercase character is replaced in place with its uppercase form in the
                // default locale, before the length checks below.
                for (int i = 0; i < s.length(); ++i) {
                    char ch = s.charAt(i);
                    if (Character.isLowerCase(ch)) {
                        upper = Character.toString(s.charAt(i)).toUpperCase(Locale.getDefault());
                        s.replace(i, i + 1, upper);
                    }
                }

                boolean isLast = index == inputLengths.length - 1;
                boolean isFirst = index == 0;
                final int cursorPos = getSelectionStartSafely(inputLayouts[index].getEditText());
                final int size = inputLengths[index];

                // Overflow at the end of a non-last field: with size 4, "ABCDE" and the cursor at
                // 5, rest is "E"; if the next field is shorter than rest, the field keeps "ABCD"
                // and the next field becomes "E" plus its old text, with focus and cursor at its
                // end.
                if (!isLast && s.length() > size && cursorPos >= size) {
                    final EditText nextField = inputLayouts[index + 1].getEditText();
                    if (nextField != null) {
                        String rest = s.toString().substring(size);
                        if (nextField.getText().length() < rest.length()) {
                            s.delete(size, s.length());
                            upper = rest + nextField.getText();
                            nextField.setText(upper);
                            nextField.requestFocus();
                            nextField.setSelection(nextField.getText().length());
                        } else {
                            // The next field has at least as many characters as the overflow, so
                            // the character just typed before the cursor is removed instead.
                            s.delete(cursorPos - 1, cursorPos);
                        }
                    }
                } else if (!isFirst && s.length() == 0) {
                    final EditText prevField = inputLayouts[index - 1].getEditText();
                    if (prevField != null) {
                        prevField.requestFocus();
                        prevField.setSelection(prevField.getText().length());
                    }
                } else if (s.length() > size && cursorPos < size) {
                    int start = cursorPos - 1;
                    if (start < 0) {
                        start = 0;
                    }
                    if (start < cursorPos) {
                        s.delete(start, cursorPos);
                    }
                }

                // The listener hears about every change, including those made by this watcher.
                if (listener != null) {
                    listener.onTextChanged();
                }
            }
        });
    }

    private void buildInputFields() {
        LinearLayout linearLayout = findViewById(R.id.input_group);

        for (int i = 0; i < inputLengths.length; i++) {
            int lineNum = inputLengths[i];
            String description = inputDescriptions != null && i < inputDescriptions.length ? inputDescriptions[i] : null;
            TextInputLayout textInputLayout = (TextInputLayout)
                    inflater.inflate(R.layout.formatted_text_input_field, linearLayout, false);
            // Setting and then clearing an error leaves each new field with no error shown.
            textInputLayout.setError(" ");
            textInputLayout.setError(null);
            inputLayouts[i] = textInputLayout;

            EditText editText = textInputLayout.getEditText();
            if (editText != null) {
                // Minimum width grows with the field length: 4 characters give 4 * 15 + 30 = 90
                // dp.
                editText.setMinWidth(Locales.dpToPx(getContext(), lineNum * 15 + 30));

                if (description != null) {
                    editText.setContentDescription(description);
                }
            }

            // On devices whose model name contains "nexus", the variant used without the
            // suggestions attribute leaves out the visible-password variation; everything else is
            // the same as the other branch.
            if (Build.MODEL != null && Build.MODEL.toLowerCase(Locales.LOWERCASE_LOCALE).contains("nexus")) {
                textInputLayout.getEditText().setInputType(suggestionsEnabled
                        ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_NUMBER
                        : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            } else {
                textInputLayout.getEditText().setInputType(suggestionsEnabled
                        ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_NUMBER
                        : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }

            linearLayout.addView(textInputLayout);
            // Each field but the last is followed by a separator view.
            if (i < inputLengths.length - 1) {
                View dash = inflater.inflate(R.layout.formatted_text_input_space, linearLayout, false);
                linearLayout.addView(dash);
            } else if (i == inputLengths.length - 1) {
                EditText field = textInputLayout.getEditText();
                if (field != null) {
                    // Only the last field gets a hard length filter and the Go action; earlier
                    // fields depend on the text watcher to move overflow onward.
                    InputFilter.LengthFilter filter = new InputFilter.LengthFilter(inputLengths[i]);
                    field.setFilters(new InputFilter[]{filter});
                    field.setImeOptions(EditorInfo.IME_ACTION_GO);
                }
            }
        }
    }

    public void setInputText(String text) {
        // Null or empty input clears every field.
        if (TextUtils.isEmpty(text)) {
            for (TextInputLayout inputLayout : inputLayouts) {
                if (inputLayout.getEditText() != null) {
                    inputLayout.getEditText().setText("");
                }
            }
            return;
        }

        // The limit counts one hyphen per field, so with lengths {4, 4} the limit is 10 and
        // "ABCD-EFGH" (9) passes.
        if (text.length() > getMaxInputLength()) {
            Logger.logDebug("FormattedTextInput", "Input text too long");
            return;
        }

        //Split and set input fields
        String[] values = text.split("-");
        // Parts are matched to fields by index; each part is cut to its field's length, fields
        // without a part are cleared, and extra parts are ignored.
        for (int i = 0; i < inputLayouts.length; i++) {
            EditText editText = inputLayouts[i].getEditText();
            if (editText != null) {
                if (i < values.length) {
                    editText.setText(values[i].substring(0, Math.min(inputLengths[i], values[i].length())));
                } else {
                    editText.setText("");
                }
            }
        }

        //Set focus to last element
        EditText noupEditText = inputLayouts[inputLayouts.length - 1].getEditText();
        if (noupEditText != null) {
            noupEditText.requestFocus();
            final int length = noupEditText.getText().length();
            // The cursor goes to the end of the last field, never past its length.
            noupEditText.setSelection(Math.min(length, inputLengths[inputLengths.length - 1]));
        }
    }

    public final String getInputText() {
        // Null until every field is full, so callers never get a partial code.
        if (!isComplete()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // Joins field texts with a hyphen between them: {4, 4} filled with ABCD and EFGH gives
        // "ABCD-EFGH".
        for (int i = 0; i < inputLayouts.length; ++i) {
            EditText editText = inputLayouts[i].getEditText();
            if (editText != null) {
                builder.append(editText.getText());
                if (i < inputLayouts.length - 1) {
                    builder.append("-");
                }
            }
        }

        return builder.toString();
    }

    public final boolean isComplete() {
        // Both sides add one per field, so full fields {4, 4} give 4 + 1 + 4 + 1 = 10 against a
        // maximum of 10.
        return getEnteredInputTextLength() == getMaxInputLength();
    }

    private int getEnteredInputTextLength() {
        int count = 0;
        for (int i = 0; i < inputLayouts.length; ++i) {
            EditText f = inputLayouts[i].getEditText();
            if (f != null) {
                count += f.getText().length();
                // The index is always below the array length here, so one is added for every field
                // whose EditText exists.
                if (i < inputLayouts.length) //account for hyphen
                {
                    count += 1;
                }
            }
        }
        return count;
    }

    private int getMaxInputLength() {
        final int hyphen = 1;
        int lineInputFields = 0;
        for (int numOfChar : inputLengths) {
            lineInputFields += numOfChar + hyphen;
        }
        return lineInputFields;
    }

    public final void focusLastField() {
        final EditText lastField = inputLayouts[inputLayouts.length - 1].getEditText();
        Locales.showKeyboard(lastField);
    }

    public void setErrorMessage(CharSequence message) {
        for (final TextInputLayout inputField : inputLayouts) {
            // A single space marks each field as in error without printing a message under it; the
            // message itself is shown once in errorText.
            inputField.setError(" ");
        }

        // The footer and the error text take turns in the same spot; clearError swaps them back.
        footerText.setVisibility(GONE);
        errorText.setVisibility(VISIBLE);
        errorText.setText(message);
    }

    public final void clearError() {
        for (final TextInputLayout inputField : inputLayouts) {
            inputField.setError(null);
        }
        footerText.setVisibility(VISIBLE);
        errorText.setVisibility(GONE);
    }

    public final boolean hasError() {
        return errorText.getVisibility() == VISIBLE;
    }

    private boolean handlePaste(int id) {
        if (id == android.R.id.paste) {
            boolean nonEmptyFieldFound = false;
            for (TextInputLayout txtInputLayout : inputLayouts) {
                // Paste is taken over only when every field is empty; otherwise the default paste
                // runs.
                if (txtInputLayout.getEditText() != null && txtInputLayout.getEditText().getText().length() > 0) {
                    nonEmptyFieldFound = true;
                    break;
                }
            }
            if (!nonEmptyFieldFound) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence pasteData = null;

                if (clipboard != null && clipboard.getPrimaryClipDescription() != null &&
                        (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                                clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
                    // Takes the text of the first clip item when the clip is plain text or HTML.
                    pasteData = clipboard.getPrimaryClip().getItemAt(0).getText();
                }
                if (pasteData != null) {
                    // Focus moves to the last field before the text is split, and setInputText
                    // leaves the cursor there too.
                    focusLastField();
                    setInputText(pasteData.toString());
                    // True reports the paste as handled.
                    return true;
                }
            }
        }
        return false;
    }

    public void setTextChangedListener(InputListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears any error when the view leaves the window, so the footer is back if it is shown
        // again.
        clearError();
        super.onDetachedFromWindow();
    }
}
