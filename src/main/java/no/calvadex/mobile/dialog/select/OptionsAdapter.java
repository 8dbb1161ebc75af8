/*
 * Lists option labels through the stock ArrayAdapter and decorates each row with the matching
 * item's icon, tinted with its color.
 */
package no.calvadex.mobile.dialog.select;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.ColorFilters;
import no.calvadex.mobile.util.Locales;

/**
 * Arrayadapter for Options
 */
public final class OptionsAdapter extends ArrayAdapter<String> {
	private OptionList options;

	public OptionsAdapter(Context context, OptionList options) {
		super(context, R.layout.select_dialog_item, options.getTexts());
		this.options = options;
	}

	@NonNull
	@Override
	public final View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);

		final TextView text = (TextView) view.findViewById(android.R.id.text1);

		final OptionList optionList = options;
		final Context context = getContext();
		// The position indexes both the label array passed to super and options.items, which line
		// up because getTexts keeps list order.
		final OptionItem item = optionList.items.get(position);
		final Drawable drawable = Locales.loadDrawable(item.icon, context);

		// Tint drawable with color and apply
		ColorFilters.tintDrawable(drawable, item.color, context);
		// The drawable is set on every call, so a recycled convertView never keeps the icon of its
		// previous row.
		text.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
		// 12dp converted to pixels for this screen, e.g. density 2.0 gives 24px; the cast drops
		// any fraction, so 1.33 × 12 = 15.96 becomes 15.
		text.setCompoundDrawablePadding((int)
				TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						12,
						getContext().getResources().getDisplayMetrics()
				)
		);

		return view;
	}
}
