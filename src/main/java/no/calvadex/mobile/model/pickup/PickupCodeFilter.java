/*
 * Lists the two ways of filtering pickup codes on a device. Each carries a headline string, a
 * colour resource and an SQL WHERE fragment that selects its rows.
 */
package no.calvadex.mobile.model.pickup;

import no.akt.aktbillett.R;

/**
 * The kinds of filtering applicable within one device, for pickup codes.
 */
public enum PickupCodeFilter {
	/**
	 * The two fragments are complements: a row with both flags zero is UNUSED, and a non-zero
	 * value in either flag makes it INVALID. As long as the flags are not NULL, each row matches
	 * exactly one filter.
	 */
	UNUSED(R.string.pickup_code_list_headline_ready_for_download,
			" picked_up=0 AND cancelled=0 ",
			false,
			R.color.ticket_unused),
	INVALID(R.string.pickup_code_list_headline_downloaded_cancelled,
		" (picked_up!=0 OR cancelled!=0) ",
		true,
		R.color.red);

	private PickupCodeFilter(final int headlineResId,
	                         final String filterQuery,
	                         final boolean isInvalid,
													 final int colorRes) {
		this.headlineResId = headlineResId;
		this.filterQuery = filterQuery;
		this.isInvalid = isInvalid;
		this.colorRes = colorRes;
	}

	public final String filterQuery;

	private final int headlineResId;

	private final boolean isInvalid;

	public final int colorRes;

	public static final class ConstructorMarker {
		private ConstructorMarker() {}
	}

	public static final PickupCodeFilter.ConstructorMarker companion = new PickupCodeFilter.ConstructorMarker();

}
