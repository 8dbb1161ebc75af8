/*
 * Holds one option's icon, color and label and converts it to and from a Bundle under fixed keys.
 */
package no.calvadex.mobile.dialog.select;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;

/**
 * Object holding information about an option
 */
public final class OptionItem implements BundleSerializable {
	final int icon;
	final int color;
	final String text;

	/**
	 * Missing keys fall back to Bundle defaults: 0 for icon and color, null for text.
	 */
	public OptionItem(Bundle savedInstanceState) {
		icon = savedInstanceState.getInt("drawable_icon");
		color = savedInstanceState.getInt("drawable_color");
		text = savedInstanceState.getString("text");
	}

	@Override
	public final Bundle toBundle() {
		Bundle savedInstanceState = new Bundle();
		savedInstanceState.putInt("drawable_icon", icon);
		savedInstanceState.putInt("drawable_color", color);
		savedInstanceState.putString("text", text);
		return savedInstanceState;
	}
}
