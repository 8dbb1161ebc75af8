/*
 * Turns ticket-list events into android.os.Message objects and back. toMessage stores the code in
 * what and attaches the Bundle. fromMessage returns the matching constant, or null for a code
 * outside 0 to 4.
 */
package no.calvadex.mobile.service.ticket;

import android.os.Bundle;
import android.os.Message;

public enum TicketListMessage {
	DISPLAY_SPINNER(0),
	DISPLAY_PROGRESS_BAR(1),
	LOST_NETWORK(2),
	VIEW_TICKET_LIST(3),
	EXCEPTION(4);
	private int code;

	TicketListMessage(int code) {
		this.code = code;
	}

	public static Message toMessage(TicketListMessage type, Bundle data) {
		Message message = Message.obtain();
		message.what = type.code;
		message.setData(data);
		return message;
	}

	public static TicketListMessage fromMessage(Message message) {
		int code = message.what;
		for (TicketListMessage purchaseMessage : values()) {
			if (purchaseMessage.code == code) {
				return purchaseMessage;
			}
		}
		return null;
	}

	public static Bundle getBundle(Message message) {
		return message.getData();
	}
}
