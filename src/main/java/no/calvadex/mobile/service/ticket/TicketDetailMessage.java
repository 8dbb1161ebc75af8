/*
 * Turns ticket-detail events into android.os.Message objects and back. The constant's code travels
 * in what and the Bundle rides as the message data. fromMessage returns null when no constant has
 * the code.
 */
package no.calvadex.mobile.service.ticket;

import android.os.Bundle;
import android.os.Message;

public enum TicketDetailMessage {
	LOST_NETWORK(0),
	VIEW_TICKET(1),
	EXCEPTION(2);
	private int code;

	TicketDetailMessage(int code) {
		this.code = code;
	}

	public static Message toMessage(TicketDetailMessage type, Bundle data) {
		Message message = Message.obtain();
		message.what = type.code;
		message.setData(data);
		return message;
	}

	public static TicketDetailMessage fromMessage(Message message) {
		int code = message.what;
		for (TicketDetailMessage purchaseMessage : values()) {
			if (purchaseMessage.code == code) {
				return purchaseMessage;
			}
		}
		return null;
	}
}
