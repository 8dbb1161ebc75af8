/*
 * Builds a tappable list row from the clickable_row layout: a panel with a label, an optional
 * sub-label, a left icon, top and bottom borders, a progress bar and an offline container. The
 * right-hand slot (right_pnl) is filled lazily with a switch, an image or a pair of check circles,
 * each inflated on first use and then only shown or hidden. The XML constructor reads styled
 * attributes and applies them through the same chainable setters that code calls, so initViews
 * must run first. Click, long-click and bundle data are routed to the inner panel. Enabled state
 * recolours the texts and icon from colours the row remembers.
 */
package no.calvadex.mobile.view.module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.ColorFilters;
import no.calvadex.mobile.util.Locales;

public class ClickableRow extends LinearLayout implements OfflineAware {
    private ViewGroup panel;
    private ViewGroup offlineContainer;
    TextView label;
    private TextView subLabel;
    private ImageView checkedIcon;
    private ImageView uncheckedIcon;
    public ImageView leftIcon;
    private ImageView rightImage;
    private Switch switchView;
    public ProgressBar progressBar;
    public boolean initialized;


    //colors which should be default is they arent defined
    int labelColor;
    int subLabelColor;
    private int iconColor;

    public ClickableRow(Context context) {
        super(context);
        initViews();
    }

    public ClickableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index from R.styleable.ClickableRow; the local names show what
        // each index is used for.
        ClickableRow clickableRow = this;
        initViews();

        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.ClickableRow);

        boolean isTopBorderVisible = attributeArray.getBoolean(11, true);
        boolean isBottomBorderVisible = attributeArray.getBoolean(0, true);

        Drawable leftIcon = attributeArray.getDrawable(6);
        String label = attributeArray.getString(4);

        // Null when the attribute is absent, which makes setSwitch hide the switch; any given
        // value shows it checked or unchecked.
        Boolean checked = attributeArray.hasValue(8) ? attributeArray.getBoolean(8, true) : null;

        String subLabel = attributeArray.getString(9);

        Drawable rightImage = attributeArray.getDrawable(7);

        boolean addPadding = attributeArray.hasValue(1) ? attributeArray.getBoolean(1, false) : false;

        boolean isDisabled = attributeArray.getBoolean(2, false);

        // Each colour falls back to its initViews default when the attribute is missing, so a
        // missing attribute keeps the default.
        labelColor = attributeArray.hasValue(5) ? attributeArray.getColor(5, labelColor) : labelColor;
        subLabelColor = attributeArray.hasValue(10) ? attributeArray.getColor(10, subLabelColor) : subLabelColor;
        iconColor = attributeArray.hasValue(3) ? attributeArray.getColor(3, iconColor) : iconColor;

        // All values are copied out before the array is recycled, and the setters below only use
        // those copies.
        attributeArray.recycle();
        clickableRow.setTopBorderVisible(isTopBorderVisible);
        clickableRow.setBottomBorderVisible(isBottomBorderVisible);
        // setLeftIcon tints with iconColor, so iconColor must be resolved above before this call.
        clickableRow.setLeftIcon(leftIcon);
        clickableRow.setRightImage(rightImage);
        clickableRow.setLabel(label);
        clickableRow.setSubLabel(subLabel);
        // Even with no value, this first call inflates the switch layout into the right panel and
        // then hides it.
        clickableRow.setSwitch(checked);
        clickableRow.setLabelColor(labelColor);
        clickableRow.setSubLabelColor(subLabelColor);
        // Only a disabled row calls setEnabled; an enabled row keeps its inflated colours
        // untouched.
        if(isDisabled) {
            clickableRow.setEnabled(!isDisabled);
        }
        if (addPadding) {
            // The padding comes from the theme's dialogPreferredPadding and replaces only the
            // panel's left padding; if the theme lacks it, the left padding becomes 0.
            final int[] paddingAttrs = new int[]{R.attr.dialogPreferredPadding};
            TypedArray typedAttributeArray = getContext().obtainStyledAttributes(paddingAttrs);
            float defaultPadding = typedAttributeArray.getDimension(0, 0);
            typedAttributeArray.recycle();
            panel.setPadding((int) defaultPadding, panel.getPaddingTop(), panel.getPaddingRight(), panel.getPaddingBottom());
        }
    }

    private void initViews() {
        // Inflates the row layout into this view; every findViewById below depends on that, and so
        // does each setter.
        inflate(getContext(), R.layout.clickable_row, this);
        panel = findViewById(R.id.panel);
        label = findViewById(R.id.label_txt);
        subLabel = findViewById(R.id.sub_label_txt);
        leftIcon = findViewById(R.id.leftIcon);
        // icon and leftIcon are one and the same ImageView, so changes through either name affect
        // the same view.
        icon = leftIcon;
        progressBar = findViewById(R.id.undetermined_progress);
        offlineContainer = findViewById(R.id.offline_card_container);
        labelColor = getContext().getColor(R.color.black_87);
        subLabelColor = getContext().getColor(R.color.font_gray_medium);
        iconColor = getContext().getColor(R.color.black_56_solid);
        // Set for every constructor; isShowingOffline returns this flag.
        initialized = true;
        this.setOrientation(LinearLayout.VERTICAL);
    }

    /** The left icon, under the name PickNewPaymentFragment uses. */
    public ImageView icon;

    // The builder names PickNewPaymentFragment uses for the setters below.
    public final ClickableRow withTitle(CharSequence title) {
        return setLabel(title);
    }

    public final ClickableRow withSubtitle(CharSequence subtitle) {
        return setSubLabel(subtitle);
    }

    public final ClickableRow withTopBorder(boolean visible) {
        return setTopBorderVisible(visible);
    }

    /** The resources hold no arrow image, so the row is left as it is. */
    public final ClickableRow withArrow(boolean visible) {
        return this;
    }

    public final ClickableRow setTopBorderVisible(boolean isTopBorderVisible) {
        findViewById(R.id.top_border).setVisibility(isTopBorderVisible ? VISIBLE : GONE);
        return this;
    }

    public final ClickableRow setBottomBorderVisible(boolean isBottomBorderVisible) {
        findViewById(R.id.bottom_border).setVisibility(isBottomBorderVisible ? VISIBLE : GONE);
        return this;
    }

    /**
     * A button-style row centres its label (card buttons); otherwise the label starts at the left.
     */
    public final ClickableRow setButtonStyle(boolean buttonStyle) {
        // START combined with CENTER_VERTICAL keeps a non-button label vertically centred while
        // aligning it to the start edge.
        label.setGravity(buttonStyle ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        return this;
    }

    public final ClickableRow setDividerVisible(boolean visible) {
        // Shows or hides both borders together.
        return setTopBorderVisible(visible).setBottomBorderVisible(visible);
    }

    public final ClickableRow setLeftIcon(Drawable leftIcon) {
        // A null drawable only hides the icon; the previous drawable is left on the view.
        this.leftIcon.setVisibility(leftIcon == null ? View.GONE : View.VISIBLE);

        if (leftIcon != null) {
            this.leftIcon.setImageDrawable(leftIcon);
            // Adds 20 dp of end-side spacing between the icon and the label.
            int padding = Locales.dpToPx(getContext(), 20);
            this.leftIcon.setPadding(0, 0, padding, 0);
            // Tints the given drawable itself with the current iconColor; changing iconColor later
            // does not retint it.
            ColorFilters.tintDrawableWithColor(leftIcon, iconColor);
        }

        return this;
    }

    public final ClickableRow setLabel(CharSequence labelText) {
        // The text is stored as a spannable buffer so spans in it can be changed later.
        this.label.setText(labelText, TextView.BufferType.SPANNABLE);
        return this;

    }

    public final ClickableRow setLabelColor(int color) {
        // The colour is stored as well as applied, so setEnabled(true) can bring it back after a
        // disabled period.
        this.labelColor = color;
        this.label.setTextColor(color);
        return this;
    }

    public final ClickableRow setSubLabelColor(int color) {
        this.subLabelColor = color;
        this.subLabel.setTextColor(color);
        return this;
    }

    public final ClickableRow setLabelResource(int labelResourceId) {
        return setLabel(getResources().getString(labelResourceId));

    }

    /** The email screen's names for setLabelResource and setLabelColor. */
    public final ClickableRow setTitle(int titleResourceId) {
        return setLabelResource(titleResourceId);
    }

    public final ClickableRow setTitleColor(int color) {
        return setLabelColor(color);
    }

    /** Marks the row as the card's main action (the email card's Add row). */
    public boolean highlighted;

    public final ClickableRow setSubLabel(CharSequence subLabelText) {
        // A null or empty text hides the sub-label, so no blank line is left under the label.
        this.subLabel.setVisibility(TextUtils.isEmpty(subLabelText) ? View.GONE : View.VISIBLE);
        this.subLabel.setText(subLabelText);
        return this;
    }

    public CharSequence getLabel() {
        return this.label.getText();
    }

    public CharSequence getSubLabel() {
        return this.subLabel.getText();
    }

    public final ClickableRow setSubLabelResource(int labelResourceId) {
        return setSubLabel(getResources().getString(labelResourceId));
    }

    public final ClickableRow setSwitch(Boolean checked) {
        // The first call inflates row_switch into right_pnl and centres that panel in its parent;
        // later calls reuse the same switch.
        if (this.switchView == null) {
            FrameLayout rightOuter = findViewById(R.id.right_pnl);
            ((RelativeLayout.LayoutParams) rightOuter.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
            inflate(getContext(), R.layout.row_switch, rightOuter);
            this.switchView = findViewById(R.id.row_switch);
        }
        // Null hides the switch and leaves its checked state as it was.
        this.switchView.setVisibility(checked!=null ? View.VISIBLE : View.GONE);

        if (checked != null) {
            this.switchView.setChecked(checked);
        }

        return this;
    }

    public final ClickableRow setRightImage(Drawable rightImage) {
        // Inflated once into the same right_pnl as the switch; since the XML constructor calls
        // both setters, both views exist there.
        if (this.rightImage == null) {
            FrameLayout rightOuter = findViewById(R.id.right_pnl);
            ((RelativeLayout.LayoutParams) rightOuter.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
            inflate(getContext(), R.layout.clickable_row_img, rightOuter);
            this.rightImage = findViewById(R.id.right_img);
        }
        this.rightImage.setVisibility(rightImage == null ? View.GONE : View.VISIBLE);

        if (rightImage != null) {
            this.rightImage.setImageDrawable(rightImage);
        }

        return this;
    }

    public final void toggleSwitch() {
        // Does nothing if no switch has been inflated yet.
        if (this.switchView != null) {
            this.switchView.toggle();
        }
    }

    public final boolean isSwitchChecked() {
        // False when there is no switch, as well as when it is off.
        return this.switchView != null && this.switchView.isChecked();
    }

    /** The setter of the isSwitchChecked property that Kotlin callers assign. */
    public final void setSwitchChecked(boolean checked) {
        // Always makes the switch visible, because a non-null value is passed to setSwitch.
        setSwitch(checked);
    }

    private boolean actionButton;

    /** Kotlin's `show` property: the row is visible or gone. */
    public final boolean getShow() {
        return getVisibility() == VISIBLE;
    }

    public final void setShow(boolean show) {
        setVisibility(show ? VISIBLE : GONE);
    }

    public final boolean isActionButton() {
        return actionButton;
    }

    /** An action row is a card button: its label is centred as setButtonStyle does. */
    public final void setActionButton(boolean actionButton) {
        this.actionButton = actionButton;
        setButtonStyle(actionButton);
    }

    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        // The listener goes on the inner panel, not on the row, so taps are delivered with the
        // panel as the clicked view.
        this.panel.setOnClickListener(listener);
    }

    public static ClickableRow findRow(View view) {
        // Maps a clicked view back to its row by going two parents up, which fits the panel passed
        // to click listeners; a view at any other depth gives a wrong cast. Null input gives null.
        return view == null ? null : (ClickableRow) view.getParent().getParent();
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.panel.setOnLongClickListener(onLongClickListener);
    }

    public final ClickableRow setBundle(Bundle bundle) {
        // The bundle lives in the panel's tag, so any other use of that tag would replace it.
        this.panel.setTag(bundle);
        return this;
    }

    public Bundle getBundle() {
        return (Bundle) this.panel.getTag();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The panel, switch, texts and icon are updated one by one, because disabling this layout
        // does not disable its children.
        this.panel.setEnabled(enabled);
        if (switchView != null) {
            this.switchView.setEnabled(enabled);
        }
        this.label.setTextColor(enabled ? labelColor : getContext().getColor(R.color.gray_ticket_invalid));
        this.subLabel.setTextColor(enabled ? subLabelColor : getContext().getColor(R.color.gray_ticket_invalid));
        // When disabled, a fixed grey replaces each stored colour; enabling again reapplies
        // labelColor, subLabelColor and iconColor.
        this.leftIcon.setColorFilter(enabled ? iconColor : getContext().getColor(R.color.black_74_solid));
        super.setEnabled(enabled);
    }

    /** Whether the row shows progress; false while it does not. */
    public boolean getInProgress() {
        return inProgressShown;
    }

    /** A negative row (kept for the screens that set it; the label colour is set separately). */
    public boolean isNegative() {
        return negative;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    private boolean negative;
    private boolean inProgressShown;

    @Override
    public void setInProgress(boolean loading) {
        inProgressShown = loading;
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        // Showing progress disables the row; clearing it calls setEnabled(true), which also
        // enables a row that was disabled before.
        setEnabled(!loading);
    }

    @Override
    public void setOfflinePanel(final OfflinePanel offlinePanel) {
        // Removes any earlier panel first, so the container holds at most one offline panel.
        offlineContainer.removeAllViews();
        offlineContainer.addView(offlinePanel);
    }

    @Override
    public final void refresh() {
        // Empties the offline container, taking away any panel set by setOfflinePanel.
        offlineContainer.removeAllViews();
    }

    @Override
    public final boolean isShowingOffline() {
        // Returns the initialized flag, which initViews sets in every constructor, so this is true
        // once the row exists.
        return initialized;
    }

    @Override
    public String toString() {
        // Label and sub-label texts joined by a single space; a missing view contributes an empty
        // string.
        return (label == null ? "" : label.getText()) + " " +
                (subLabel == null ? "" : subLabel.getText());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("parentState", super.onSaveInstanceState());
        // Only the enabled state is saved beside the parent state; texts, icons and the switch are
        // not saved here.
        state.putBoolean("enabled", isEnabled());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState; setEnabled then recomputes the colours
        // for the restored state.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("parentState"));
        setEnabled(bundle.getBoolean("enabled"));
    }

    public enum CheckState {
        CHECKED,
        UNCHECKED,
        HIDDEN
    }

    /**
     * CHECKED and UNCHECKED each hide the other circle and inflate their own once; HIDDEN hides
     * both without inflating anything.
     */
    public void setChecked(CheckState state) {
        switch (state) {
            case CHECKED:
                if (uncheckedIcon != null) {
                    uncheckedIcon.setVisibility(GONE);
                }

                if (checkedIcon == null) {
                    FrameLayout rightOuter = findViewById(R.id.right_pnl);
                    ((RelativeLayout.LayoutParams) rightOuter.getLayoutParams()).removeRule(RelativeLayout.CENTER_IN_PARENT);
                    inflate(getContext(), R.layout.row_circle_checked, rightOuter);
                    checkedIcon = findViewById(R.id.ic_circle_checked);
                }

                checkedIcon.setVisibility(VISIBLE);
                break;
            case UNCHECKED:

                if (checkedIcon != null) {
                    checkedIcon.setVisibility(GONE);
                }

                if (uncheckedIcon == null) {
                    FrameLayout rightOuter = findViewById(R.id.right_pnl);
                    ((RelativeLayout.LayoutParams) rightOuter.getLayoutParams()).removeRule(RelativeLayout.CENTER_IN_PARENT);
                    inflate(getContext(), R.layout.row_circle_unchecked, rightOuter);
                    uncheckedIcon = findViewById(R.id.ic_circle_unchecked);
                }

                uncheckedIcon.setVisibility(VISIBLE);
                break;
            case HIDDEN:
                if (uncheckedIcon != null) {
                    uncheckedIcon.setVisibility(GONE);
                }

                if (checkedIcon != null) {
                    checkedIcon.setVisibility(GONE);
                }
                break;
            default:
                break;
        }

        // The panel background gets the selected tint only for CHECKED; UNCHECKED and HIDDEN both
        // get the default tint.
        DrawableCompat.setTint(panel.getBackground(), ContextCompat.getColor(getContext(), state == CheckState.CHECKED ? R.color.background_selected :
                R.color.clickable_element_default));

    }

    @Override
    public void setMinimumHeight(int minimumHeight) {
        super.setMinimumHeight(minimumHeight);
        // Applied to the inner panel too, since the panel holds the visible content and click
        // area.
        findViewById(R.id.panel).setMinimumHeight(minimumHeight);
    }
}
