/*
 * A vertical compound view with a title, a number field inside a TextInputLayout, a footer and an
 * error line. The constructor reads the styleable attributes by index to set the title, footer,
 * field width in ems and maximum length. It then forwards text changes, the soft keyboard's Done
 * action and touches on the field to a single optional listener. setErrorMessage switches between
 * the footer and the error line, and getEnteredNumbers reads the field back as an int.
 */
package no.calvadex.mobile.view.module;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.watcher.SimpleTextWatcher;
import no.calvadex.mobile.util.Locales;

public class NumberInputView extends LinearLayout {

    private final TextInputLayout inputLayout;

    private final TextView titleView;

    private final TextView footerView;

    private final TextView errorView;

    /**
     * Taken from the TextInputLayout, so the inflated layout must put an EditText inside
     * number_input_layout.
     */
    public EditText editText;

    private NumberInputListener listener;

    /**
     * Read from styleable index 2 and set to 0 when the attribute is absent.
     */
    public final int maxLength;

    public NumberInputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.number_input_view, this, true);
        setOrientation(VERTICAL);

        this.inputLayout = findViewById(R.id.number_input_layout);
        this.editText = inputLayout.getEditText();
        this.titleView = findViewById(R.id.title_txt);
        this.footerView = findViewById(R.id.footer_txt);
        this.errorView = findViewById(R.id.error_txt);

        // Indexes 0 to 3 follow the order of the NumberInputView styleable entries: 0 is ems, 1 is
        // the footer, 2 is the maximum length and 3 is the title.
        TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.NumberInputView);
        this.titleView.setText(styled.getText(3));
        this.footerView.setText(styled.getText(1));
        this.editText.setEms(styled.getInt(0, 0));
        this.maxLength = styled.getInt(2, 0);
        // Set the editText filter length.
        this.editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        // Recycled only after every read, because the TypedArray must not be used after recycle.
        styled.recycle();

        // The listener is read at the moment each change happens, so a listener set after
        // construction still gets every edit, including text set from code.
        this.editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                if (listener != null) {
                    listener.onTextChanged();
                }
            }
        });
        this.editText.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(textView, actionId, keyEvent));
        this.editText.setOnTouchListener((view, motionEvent) -> onViewTouch(view, motionEvent));
    }

    public void setNumberInputListener(NumberInputListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true to consume the event only for a Done action while a listener is set. Otherwise
     * it returns false, so the EditText's default action handling runs.
     */
    private boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
        // Listener for when "Done" was clicked on the soft keyboard.
        if (Locales.isDoneAction(actionId)) {
            if (listener != null) {
                listener.onDone();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false so the touch is not consumed and the EditText still handles focus and the
     * cursor. The callback runs for every touch event, so a single tap can call onTouched more
     * than once.
     */
    private boolean onViewTouch(View view, MotionEvent motionEvent) {
        if (listener != null) {
            listener.onTouched();
        }
        return false;
    }

    /**
     * Handles NumberInputView related events.
     */
    public interface NumberInputListener {

        void onTextChanged();

        void onDone();

        void onTouched();
    }

    /**
     * Show a message below the edittext.
     */
    public void setErrorMessage(CharSequence message) {
        // Null and "" both count as empty, and the footer and the error line are never shown
        // together.
        boolean isEmpty = TextUtils.isEmpty(message);
        errorView.setVisibility(isEmpty ? GONE : VISIBLE);
        errorView.setText(isEmpty ? "" : message);
        footerView.setVisibility(isEmpty ? VISIBLE : GONE);
    }

    /**
     * Parses the whole text, so "12" gives 12, while "" or a value beyond int range such as
     * "9999999999" throws NumberFormatException and gives 0.
     */
    public int getEnteredNumbers() {
        try {
            String stringRepresentation = editText.getEditableText().toString();
            int passengerInput = Integer.parseInt(stringRepresentation);
            return passengerInput;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
