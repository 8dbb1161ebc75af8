/*
 * An edit field that shows a clear icon in its right compound-drawable slot while it has focus and
 * holds text, and empties the text when a touch ends over that icon. The view registers itself as
 * its own touch, focus and text listener. The public setOnTouchListener and
 * setOnFocusChangeListener overrides only store the caller's listener, which onTouch and
 * onFocusChange call after their own handling. Inside a TextInputLayout it turns off that layout's
 * password toggle on attach and clears the layout's error on detach.
 */
package no.calvadex.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.textfield.TextInputLayout;

import no.akt.aktbillett.R;

/**
 * A subclass of {@link EditText} that lets you clear the text by clicking 'X' icon right of the
 * text.
 */
public class ClearableEditText extends ContextAwareEditText implements TextWatcher,
                                                                        View.OnFocusChangeListener,
                                                                        View.OnTouchListener {
    private Drawable clearDrawable;
    private OnFocusChangeListener focusListener;
    private OnTouchListener touchListener;

    @SuppressLint("ClickableViewAccessibility")
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 2 is the right-hand compound drawable; one set there in XML becomes the clear
        // icon, otherwise ic_content_remove is used.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.ic_content_remove);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so without these the icon
        // would have no size.
        clearDrawable.setBounds(
                0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());

        // hide the 'X' by default and add a listener for touch events that shows the
        // 'X' when gaining focus and when entering at least 1 character.
        setClearIconVisible(false);
        // Goes to super because this class's own setter only stores the listener and would
        // register nothing with the view.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /*
     * Disables the password toggle icon of an enclosing TextInputLayout.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Matches the structure where the edit text sits in a FrameLayout inside the
        // TextInputLayout.
        if (getParent() instanceof FrameLayout && getParent().getParent() instanceof TextInputLayout) {
            TextInputLayout parent = (TextInputLayout) getParent().getParent();
            parent.setPasswordVisibilityToggleEnabled(false);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Only stored; onTouch calls it for touches that do not land on the clear icon.
        this.touchListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.focusListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        // A touch counts as a press on the icon when it ends to the right of the icon's left edge.
        // For example, with a 400 px wide view, 16 px right padding and a 24 px icon, any x above
        // 360 clears the text. Such a press returns false and is not passed to the stored
        // listener.
        if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
            // press on the 'X'
            setText("");
        } else if (touchListener != null) {
            consumed = touchListener.onTouch(v, event);
        }
        return consumed;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On gaining focus the icon appears only if text is already present.
        boolean showIcon = hasFocus && (getText().length() > 0);
        setClearIconVisible(showIcon);
        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only a focused field updates the icon, so text set while unfocused leaves the icon
        // hidden.
        if (isFocused()) setClearIconVisible(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) { }

    public void setClearIconVisible(boolean visible) {
        Drawable icon = visible ? clearDrawable : null;

        // Keeps the left, top and bottom drawables and swaps only the right one.
        setCompoundDrawables(
                getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                icon,
                getCompoundDrawables()[3]);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears any error on the enclosing TextInputLayout so that it is not left showing once
        // this view is gone.
        if (getParent().getParent() instanceof TextInputLayout) {
            TextInputLayout parent = (TextInputLayout) getParent().getParent();
            parent.setError(null);
        }
        super.onDetachedFromWindow();
    }
}
