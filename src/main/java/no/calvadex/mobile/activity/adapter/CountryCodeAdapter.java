/*
 * Shows a list of country codes that can be filtered, with the part matching the filter in bold.
 * The constructor reads the SIM country and asks the repository for a first list, and
 * filterCountries replaces that list from the repository and redraws every row. Each holder it
 * creates gets this adapter's position listener, which looks the position up in the current list
 * and passes the CountryCode to the caller's CountryClickListener. Margins and divider heights are
 * converted from dp once, in the constructor, and chosen per position during binding.
 */
package no.calvadex.mobile.activity.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.ItemList;
import no.calvadex.mobile.model.phone.CountryCode;
import no.calvadex.mobile.model.phone.CountryCodes;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.view.module.ClickableRow;

public final class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.CountryViewHolder> {

	/**
	 * Each adapter hands its own listener to the holders it creates.
	 */
	ItemClickListener itemClickListener;

	public final CountryCodes repository;

	private ItemList countryCodes;
	/**
	 * SIM country ISO code, read once in the constructor and passed with every repository filter
	 * call.
	 */
	private String simCountry;
	/**
	 * Last text given to filterCountries, null until the first call; binding uses it to find the
	 * bold range.
	 */
	private CharSequence filterText;

	/**
	 * Pixel sizes converted from dp once in the constructor, so binding does no unit conversion.
	 */
	private final int sideMargin;
	private final int firstItemMargin;
	private final int itemMargin;
	private final int dividerHeight;
	private final int lastDividerHeight;


	@Override
	public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_code_adapter_item, parent, false);
		CountryViewHolder holder = new CountryViewHolder(view);
		// Set here rather than in the holder constructor so each holder calls back into the
		// adapter that created it.
		holder.itemClickListener = itemClickListener;
		return holder;
	}

	public CountryCodeAdapter(Context context, CountryCodes repository, CountryClickListener countryClickListener) {
		this.simCountry = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
		this.repository = repository;
		// filterText is still null here, so the first list is requested with no filter text.
		countryCodes = repository.filter(filterText, simCountry);

		// The lambda reads countryCodes only when a click happens, so a click after filtering
		// resolves against the newest list.
		itemClickListener = position -> notifyCountryClick(countryClickListener, position);

		sideMargin =  Locales.dpToPx(context, 8);
		firstItemMargin = Locales.dpToPx(context, 4);
		itemMargin = Locales.dpToPx(context, 2);
		dividerHeight = Locales.dpToPx(context, 1);
		lastDividerHeight = Locales.dpToPx(context, 2);
	}

	private void notifyCountryClick(CountryClickListener countryClickListener, int position) {
		countryClickListener.onCountryClick(countryCodes.items.get(position));
	}

	@Override
	public final int getItemCount() {
		return countryCodes.items.size();
	}

	public final ItemList filterCountries(CharSequence filterText) {
		this.filterText = filterText;
		countryCodes = repository.filter(filterText, simCountry);

		// Every row is redrawn because the bold range depends on filterText, even for rows that
		// keep their position.
		notifyDataSetChanged();

		return countryCodes;
	}

	@Override
	public final void onBindViewHolder(CountryViewHolder holder, int position) {
		CountryCode countryCode = countryCodes.items.get(position);

		ClickableRow countryRow = holder.countryRow;

		String countryName = countryCode.countryName;
		SpannableString countryHighlightedName = new SpannableString(countryName);
		if(!TextUtils.isEmpty(filterText)) {
			String filter = filterText.toString();
			// Both sides are lowercased with the same locale, so the match ignores case and only
			// the first occurrence is found; filter "nor" on "Norge" gives index 0 and bolds
			// characters 0 to 3.
			int mainColorStart = countryName.toLowerCase(Locales.NO_LOCALE).indexOf(filter.toLowerCase(Locales.NO_LOCALE));
			if(mainColorStart != -1) {
				countryHighlightedName.setSpan(new StyleSpan(Typeface.BOLD), mainColorStart, mainColorStart+filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		countryRow.setLabel(countryHighlightedName);
		countryRow.setSubLabel(countryCode.countryCode);

		ViewGroup.MarginLayoutParams cardLayoutParams = holder.cardLayoutParams;

		int topMargin, bottomMargin;
		boolean isFirstItem = (position == 0);
		boolean isLastItem = (position == (countryCodes.items.size() - 1));
		// The first row gets firstItemMargin on top and later rows get a negative itemMargin, so
		// neighbouring cards overlap by itemMargin from each side; the last row gets
		// firstItemMargin below.
		topMargin = isFirstItem ? firstItemMargin : -itemMargin;
		bottomMargin = isLastItem ? firstItemMargin : -itemMargin;
		cardLayoutParams.setMargins(sideMargin, topMargin, sideMargin, bottomMargin);

		View divider = holder.divider;
		// No divider is drawn under the last row.
		divider.setVisibility( (position == (countryCodes.items.size() - 1)) ? View.GONE : View.VISIBLE );

		// lastDividerHeight applies to the row whose position plus one equals countryCodes.count,
		// for example position 4 when count is 5.
		int height = (position+1 == countryCodes.count) ? lastDividerHeight : dividerHeight;
		divider.setMinimumHeight(height);
		ViewGroup.LayoutParams params = divider.getLayoutParams();
		params.height = height;
	}

	/**
	 * Holders report only a position, and the adapter turns that position into a CountryCode from
	 * its current list.
	 */
	interface ItemClickListener {

		void onItemClick(int position);

	}

	/**
	 * Looks up the row, divider and card layout params once per inflated view, so binding does no
	 * view lookups.
	 */
	static final class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final ClickableRow countryRow;
		private ItemClickListener itemClickListener;

		/**
		 * Kept by reference, because binding changes these params in place.
		 */
		private final ViewGroup.MarginLayoutParams cardLayoutParams;
		private final View divider;

		private CountryViewHolder(View view) {
			super(view);

			countryRow = view.findViewById(R.id.country_grp);
			countryRow.setOnClickListener(this);

			divider = view.findViewById(R.id.item_divider);
			cardLayoutParams = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.card).getLayoutParams();
		}

		@Override
		public void onClick(View v) {
			// Routes through the listener of the adapter that created this holder.
			int position = getAdapterPosition();
			// A holder with no adapter position, for example during a pending layout, ignores the
			// click.
			if(position == RecyclerView.NO_POSITION) {
				return;
			}
			itemClickListener.onItemClick(position);
		}
	}

	/**
	 * Receives the CountryCode the user tapped.
	 */
	public interface CountryClickListener {

		void onCountryClick(CountryCode countryCode);

	}

}
