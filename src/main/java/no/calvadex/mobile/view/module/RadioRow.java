/*
 * Row view holding one radio button, clickable as a whole row, with setters that return the row so
 * calls can be chained.
 */
package no.calvadex.mobile.view.module;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.Locales;

/**
 * A clickable row wrapping a {@link RadioButton}.
 */
public final class RadioRow extends LinearLayout {

    /**
     * Kept in a field because the constructor replaces the button's layout id, after which
     * findViewById(R.id.radio_btn) no longer finds it.
     */
    private RadioButton radioButton;

    public RadioRow(Context context) {
        super(context);
        inflate(getContext(), R.layout.radio_row, this);

        radioButton = findViewById(R.id.radio_btn);
        // A freshly generated id keeps the buttons of several rows from sharing R.id.radio_btn
        // within one view hierarchy.
        radioButton.setId(generateViewId());
        setClickable(true);
        setFocusable(true);
        setBackground(Locales.loadDrawable(R.drawable.list_element_selector, getContext()));

        setOrientation(VERTICAL);
    }

    public final RadioRow setTitle(CharSequence title) {
        radioButton.setText(title);

        return this;
    }

    public final RadioButton getRadioButton() {
        return radioButton;
    }

    public final RadioRow setChecked(boolean checked) {
        radioButton.setChecked(checked);

        return this;
    }

    public final RadioRow setTopBorderVisible(boolean visible) {

        // top_border is still looked up by its layout id on each call, unlike the radio button.
        findViewById(R.id.top_border).setVisibility(visible ? VISIBLE : GONE);
        
        return this;
    }

    // The builder names PickPaymentFragment uses for the setters above.
    public final RadioRow withText(CharSequence text) {
        return setTitle(text);
    }

    public final RadioRow withTopDivider(boolean visible) {
        return setTopBorderVisible(visible);
    }

    public final RadioRow withChecked(boolean checked) {
        return setChecked(checked);
    }
}
