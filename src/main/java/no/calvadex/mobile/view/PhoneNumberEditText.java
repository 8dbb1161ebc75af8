package no.calvadex.mobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.android.material.textfield.TextInputLayout;

import no.calvadex.mobile.loader.Callback;
import no.calvadex.mobile.model.phone.PhoneNumber;
import no.akt.aktbillett.R;
import no.calvadex.mobile.util.Locales;

/**
 * A specialized {@link EditText} for collecting phone numbers.
 *
 * <p>The first attribute of the {@code PhoneNumberEditText} styleable sets the country
 * calling code, 47 by default.
 */
public class PhoneNumberEditText extends ClearableEditText {
    /**
     * Off by default, so getAutofillType reports none until this is set to true.
     */
    public boolean autofillEnabled = false;
    /**
     * Read from attribute 0 with 47 as default. The watcher compares it with the code of its last
     * formatter and rebuilds that formatter on the next edit when it differs.
     */
    int countryCode;

    public ValueChangeListener valueChangeListener;


    public PhoneNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    private void setup(AttributeSet attributeSet) {
        setAttributes(attributeSet);
        setSingleLine(true);
        setInputType(InputType.TYPE_CLASS_NUMBER);

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String regionCode = phoneUtil.getRegionCodeForCountryCode(47);
        PhoneNumberUtil.getInstance();
        final AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter(regionCode);
        formatter.inputDigit('9');
        formatter.inputDigit('3');
        formatter.clear();

        // formats the entered digits as a phone number while typing
        addTextChangedListener(new TextWatcher() {
            /*
             * There are 4 aspects that need reasoning through:
             *
             * 1. Where the cursor is when text is changed
             * 2. Whether we inserted spaces or not (text has changed)
             * 3. The cursor position should always be maintained relative to its current digit
             * 4. If any text has been removed before onTextChanged is raised
             */

            private String pendingText;
            // Text as it was before each edit. onTextChanged reads the removed characters from it,
            // and afterTextChanged checks whether it was empty.
            private String textBeforeChange;
            private AsYouTypeFormatter formatter;
            // Starts at 0 and the formatter starts null, so the first non-empty edit always builds
            // a formatter.
            private int lastCountryCode;

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Reset on every edit. Null means "format the current text"; non-null means
                // onTextChanged chose the text to format instead.
                pendingText = null;
                textBeforeChange = s.toString();

                // remove error visibility
                ((TextInputLayout) getParent().getParent()).setError(null);
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // When a deletion removes a space, formatting would only put the space back, so
                // the character before it goes too. Example: "912 34" with the space deleted
                // (start 3, before 1) becomes "9134".
                if (s.length() > 0 && before > 0) {
                    String removedCharacters = textBeforeChange.substring(start, start + before);
                    if (removedCharacters.contains(" ")) {
                        StringBuilder builder = new StringBuilder(textBeforeChange);
                        builder.delete(Math.max(start - 1, 0), start + before);
                        pendingText = builder.toString();
                    }
                }

                // Text starting with '+' is parsed as a full number. If it is valid and a listener
                // is set, the listener gets it and the empty pendingText makes afterTextChanged
                // clear the field. Without a listener the text is kept.
                if (s.toString().startsWith("+")) {
                    // check if we have entered the entire number and can change the field
                    // automatically
                    PhoneNumber phone = new PhoneNumber(s.toString());
                    if (phone.isValid()) {
                        if (valueChangeListener != null) {
                            valueChangeListener.onValueChange(phone);
                            pendingText = "";
                        }
                    }
                }
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // length difference between the edited text and the pending text
                int offset = 0;
                // Positive when pendingText dropped more than the user did. Example: "91234"
                // against "9134" gives offset 1, so the cursor moves back one more.
                if (pendingText != null) {
                    // the text was modified
                    offset = s.length() - pendingText.length();
                }

                if (pendingText == null) {
                    // no pending text was prepared; use the current text
                    pendingText = s.toString();
                }

                if (pendingText.length() > 0) {
                    // The formatter is rebuilt only when there is none yet or the country code
                    // changed since it was built.
                    if (lastCountryCode != countryCode || formatter == null) {
                        lastCountryCode = countryCode;
                        String regionCode = phoneUtil.getRegionCodeForCountryCode(lastCountryCode);
                        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode);
                    }

                    // perform formatting
                    formatter.clear();
                    // Only digits are formatted; spaces, dashes, parentheses and a leading '+' are
                    // dropped. Example: "+47 912" gives "47912".
                    final String digits = pendingText.replaceAll("[^\\d]", "");
                    if (digits.length() > 0) {
                        String formattedText;
                        // Every digit but the last goes through the formatter first; the text
                        // shown is the value returned for the last digit.
                        for (int i = 0; i < digits.length() - 1; ++i) {
                            formatter.inputDigit(digits.charAt(i));
                        }
                        formattedText = formatter.inputDigit(digits.charAt(digits.length() - 1));

                        // Counts the spaces before the cursor, so selectionOffset is the number of
                        // non-space characters before it. Example: cursor at 6 in "912 34" gives 6
                        // - 1 = 5.
                        int position = getSelectionStart();
                        String str = s.toString();
                        str = str.substring(0, Math.min(getSelectionStart(), str.length()));
                        char[] stringArray = str.toCharArray();
                        int spaceCount = 0;
                        for (char ch : stringArray) {
                            if (ch == ' ') {
                                ++spaceCount;
                            }
                        }

                        // maintain where the cursor was before inserting the new text
                        int selectionOffset = position - spaceCount;

                        // When the field was empty and the cursor sits at 0, as on a first paste,
                        // the cursor goes to the end of the formatted text instead.
                        boolean prependNewText = getSelectionStart() == 0 && textBeforeChange.length() == 0;

                        // replace input field
                        replaceText(formattedText);

                        // skip past all separators (spaces, dashes and parentheses)
                        selectionOffset = skipSeparators(formattedText,  selectionOffset - offset);

                        // Otherwise the position is clamped, because the formatted text can be
                        // shorter than the computed offset.
                        if (prependNewText) {
                            selectionOffset = formattedText.length();
                        } else {
                            // clamp to the length of the text
                            selectionOffset = Math.min(selectionOffset, getText().length());
                        }
                        setSelection(selectionOffset);
                    }
                } else {
                    // we have emptied the text; remove remaining formatting
                    replaceText("");
                }
            }

            // This watcher is taken off while the text is set, so the change does not run the
            // formatting again. Other watchers, such as the clear-icon one, still fire.
            private void replaceText(String text) {
                // effectively replace text while maintaining our text watcher
                removeTextChangedListener(this);
                setText(text);
                addTextChangedListener(this);
            }

            /*
             * Moves the index forward by one for every separator found at or before it.
             */
            private int skipSeparators(String text, int index) {
                // A negative index, e.g. after subtracting offset, counts as 0.
                int nextIndex = index;
                if (nextIndex < 0) {
                    nextIndex = 0;
                }

                // The bound grows with nextIndex, so separators passed while moving forward are
                // counted too. Example: "912 34" with index 3 returns 4, just after the space.
                for (int i = 0; i <= nextIndex && i < text.length(); ++i) {
                    char ch = text.charAt(i);
                    if (ch == ' ' || ch == '-' || ch == '(' || ch == ')') {
                        ++nextIndex;
                    }
                }
                return nextIndex;
            }
        });
    }

    @Override
    public int getAutofillType() {
        // Autofill is offered only after autofillEnabled is set.
        if (autofillEnabled) {
            return super.getAutofillType();
        }
        return AUTOFILL_TYPE_NONE;
    }

    private void setAttributes(AttributeSet attributeSet) {
        TypedArray attributes = getContext().obtainStyledAttributes(attributeSet,
                R.styleable.PhoneNumberEditText);
        // Attribute 0 of the styleable, 47 when absent.
        countryCode = attributes.getInt(0, 47);
        attributes.recycle();
    }

    /**
     * Only stored. The current text is not reformatted until the next edit.
     */
    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public void setOnKeyboardEnterPressedListener(@NonNull final Callback<Void> callback) {
        setOnEditorActionListener((view, action, key) -> handleEnterPressed(callback, view, action, key));
    }

    /**
     * Consumes only enter actions, as judged by Locales.isEnterAction, and passes null to the
     * callback; other actions return false and go to default handling.
     */
    private static boolean handleEnterPressed(@NonNull Callback callback, TextView view, int action, KeyEvent event) {
        if (Locales.isEnterAction(action)) {
            callback.callback(null);
            return true;
        }
        return false;
    }

    /**
     * Converts the text entered to a {@link PhoneNumber} instance.
     *
     * @return the object representation for the phone number
     */
    public PhoneNumber getEnteredPhoneNumber() {
        // Parsed with the current country code, from the text as displayed, spaces included.
        String number = getText().toString();
        return PhoneNumber.parse(countryCode, number);
    }

    /**
     * Sets an error message to be displayed to the user for this edit text.
     * @param text the error message text
     */
    public void setErrorText(String text) {
        ((TextInputLayout) getParent().getParent()).setError(text);
    }

    /**
     * Called only from the '+' branch and only while set, after which the field is cleared.
     */
    public interface ValueChangeListener {
        /**
         * Called when a complete, valid phone number starting with '+' has been entered.
         *
         * @param value the entered phone number
         */
        void onValueChange(@NonNull PhoneNumber value);
    }
}
