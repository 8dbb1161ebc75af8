/*
 * A horizontal row view that inflates a layout with an icon, a label and a sub label, and offers
 * setters that fill the text or image and show that view. Its minimum height is the theme's
 * preferred list item height, converted to pixels with the default display's metrics, and it gets
 * 16 dp of side padding. setEnabled passes the enabled state on to both text views, and the nested
 * enum maps each icon choice to a drawable resource.
 */
package no.calvadex.mobile.view.module;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.Locales;

public class LocationRow extends LinearLayout {

    private TextView labelView;

    private TextView subLabelView;

    public ImageView iconView;

    /**
     * Holds the icon given to the last setIcon call and stays null until then.
     */
    public LocationIcon icon;

    public LocationRow(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The layout must be inflated before the findViewById lookups below, or they would return
        // null.
        inflate(getContext(), R.layout.location_row, this);
        this.iconView = findViewById(R.id.ic_img);
        this.labelView = findViewById(R.id.label_txt);
        this.subLabelView = findViewById(R.id.sub_label_txt);
        setGravity(Gravity.CENTER_VERTICAL);

        setOrientation(HORIZONTAL);
        // This is a minimum, not a fixed height, so a long label or sub label can still make the
        // row taller.
        setMinimumHeight(getItemHeightPx());
        int padding = Locales.dpToPx(getContext(), 16);
        setPadding(padding, 0, padding, 0);
    }

    /**
     * Reads the theme's listPreferredItemHeight attribute and turns its packed value into pixels
     * with the display metrics, so for 64 dp on a display with density 2.0 it returns 128.
     */
    public int getItemHeightPx() {
        TypedValue typedValue = new TypedValue();
        DisplayMetrics dm = new DisplayMetrics();
        getContext().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        WindowManager systemService = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = systemService.getDefaultDisplay();
        defaultDisplay.getMetrics(dm);
        // The cast drops any fractional pixel, so a height of 128.7 px becomes 128.
        int itemHeight = (int) TypedValue.complexToDimension(typedValue.data, dm);
        return itemHeight;
    }

    // Set the label.
    public void setLabel(CharSequence text) {
        labelView.setText(text);
        labelView.setVisibility(VISIBLE);
    }

    /**
     * Same as the text version, but the string is looked up from a resource id.
     */
    public void setLabel(int textResId) {
        labelView.setText(textResId);
        labelView.setVisibility(VISIBLE);
    }

    // Set the text appearance of the label.
    public void setLabelStyle(int styleId) {
        labelView.setTextAppearance(styleId);
    }

    // Set the visibility of the label.
    public void setLabelVisibility(boolean visible) {
        labelView.setVisibility(visible ? VISIBLE : GONE);
    }

    // Set the sub label.
    public void setSubLabel(CharSequence text) {
        subLabelView.setText(text);
        subLabelView.setVisibility(VISIBLE);
    }

    // Set the visibility of the sub label.
    public void setSubLabelVisibility(boolean visible) {
        subLabelView.setVisibility(visible ? VISIBLE : GONE);
    }

    // Set the icon.
    public void setIcon(LocationIcon icon) {
        this.icon = icon;
        // The icon must not be null, because reading resId from null throws a
        // NullPointerException.
        iconView.setImageResource(icon.resId);
        iconView.setVisibility(VISIBLE);
    }

    // Set the visibility of the icon.
    public void setIconVisibility(boolean visible) {
        iconView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Only the label and the sub label get the new state here, and the icon view keeps whatever
     * state it had.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        labelView.setEnabled(enabled);
        subLabelView.setEnabled(enabled);
    }

    /**
     * Enum of icons for the location row.
     */
    public enum LocationIcon {
        CURRENT_LOCATION_GRAY(R.drawable.ic_menu_mylocation), CURRENT_LOCATION_GREEN(
                R.drawable.ic_device_access_location_found), LOCALIZES_GRAY(R.drawable.ic_location_black_56),
        LOCATION_DISABLED(R.drawable.ic_location_disabled), HISTORY_GRAY(R.drawable.ic_device_access_time),
        ALERT(R.drawable.ic_alert);

        /**
         * Package-private, so setIcon can read it directly.
         */
        int resId;

        LocationIcon(int resId) {
            this.resId = resId;
        }
    }
}
