/*
 * Callback set for taps on three summary panels: purchase suggestions, pickup codes and tickets,
 * with a separate tap for ticket inspection. Subclasses must handle every tap. Long presses are
 * optional and, unless overridden, return false, meaning the press was not handled.
 */
package no.calvadex.mobile.activity.adapter;

import no.calvadex.mobile.model.room.PickupCodeWrapper;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.view.module.PickupCodeSummaryPanel;
import no.calvadex.mobile.view.module.PurchaseSuggestionPanel;
import no.calvadex.mobile.view.module.TicketSummaryPanel;

public abstract class SummaryActionListener {

	public abstract void onPurchaseClick(final PurchaseWrapper purchaseWrapper, final PurchaseSuggestionPanel purchaseSuggestionPanel);

	public abstract void onPickupCodeClick(final PickupCodeWrapper pickupCodeWrapper, final PickupCodeSummaryPanel pickupCodeSummaryPanel);

	public abstract void onTicketClick(final TicketWrapper ticketWrapper, final TicketSummaryPanel ticketSummaryPanel);

	public abstract void onTicketInspectionClick(final TicketWrapper ticketWrapper, final TicketSummaryPanel ticketSummaryPanel);

	/**
	 * Override to handle long presses on a purchase suggestion, and return true when the press was
	 * consumed.
	 */
	public boolean onPurchaseLongClick(final PurchaseWrapper purchaseWrapper, final PurchaseSuggestionPanel purchaseSuggestionPanel){
		return false;
	}
	public boolean onPickupCodeLongClick(final PickupCodeWrapper pickupCodeWrapper, final PickupCodeSummaryPanel pickupCodeSummaryPanel){
		return false;
	}
	public boolean onTicketLongClick(final TicketWrapper ticketWrapper, final TicketSummaryPanel ticketSummaryPanel) {
		return false;
	}

}
