package no.calvadex.mobile.model.pickup;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.room.PickupCodeWrapper;

/**
 * The kinds of status that a pickup code can be in.
 */
public enum PickupCodeStatus {
	UNUSED(R.string.pickup_code_status_ready,
			R.color.ticket_unused,
			false),
	CANCELLED(R.string.pickup_code_status_cancelled,
			R.color.red,
			true),
	USED(R.string.pickup_code_status_used, R.color.red, true);

	/**
	 *
	 * @param labelRes string to use for GUI
	 * @param terminal whether the status is a final one
	 */
	private PickupCodeStatus(int labelRes, int colorRes, boolean terminal) {
		this.labelRes = labelRes;
		this.colorRes = colorRes;
		this.terminal = terminal;
	}

	/**
	 * String to display on GUI.
	 */
	public final int labelRes;

	public final int colorRes;

	/**
	 * Only UNUSED is non-terminal; CANCELLED and USED are final states.
	 */
	public final boolean terminal;

	/** The label's string resource (the view's name for labelRes). */
	public int getLabel() {
		return labelRes;
	}

	public static final PickupCodeStatusFactory companion = new PickupCodeStatus.PickupCodeStatusFactory();

	public static final class PickupCodeStatusFactory {
		private PickupCodeStatusFactory() {}

		/**
		 * The record must not be null. A code with an end time is CANCELLED even if it was also
		 * picked up, because the end-time check runs first. A pickedUp value of 0 means the code
		 * has not been picked up.
		 */
		public static PickupCodeStatus fromRecord(PickupCodeWrapper p) {
			PickupCodeStatus t;
			if (p.hasEndTime()) { // cancellation takes precedence over pickup
				t = PickupCodeStatus.CANCELLED;
			} else if (p.pickupCode.pickedUp != 0L) { // picked up
				t = PickupCodeStatus.USED;
			} else {
				t = PickupCodeStatus.UNUSED;
			}
			return t;
		}

	}
	
}
