/*
 * Turns ticket-view events into android.os.Message objects and back. toMessage stores the code in
 * what and attaches the Bundle, and fromMessage finds the matching constant or returns null.
 * getData and getBundle both return the attached data.
 */
package no.calvadex.mobile.service.ticket;

import android.os.Bundle;
import android.os.Message;

public enum TicketEvent {
	RELOAD_TICKET(0),
	EXCEPTION(1),
	LOST_NETWORK(2),
	UPGRADE_RECOMMENDED(3),
	CHANGE_ZONES(4);
	private int code;

	TicketEvent(int code) {
		this.code = code;
	}

	public static Message toMessage(TicketEvent type, Bundle data) {
		Message message = Message.obtain();
		message.what = type.code;
		message.setData(data);
		return message;
	}

	public static TicketEvent fromMessage(Message message) {
		int code = message.what;
		// Linear scan over the five constants; codes are unique, so at most one matches.
		for (TicketEvent ticketEvent : values()) {
			if (ticketEvent.code == code) {
				return ticketEvent;
			}
		}
		return null;
	}

	/** The ticket view's name for getBundle. */
	public static Bundle getData(Message message) {
		return getBundle(message);
	}

	public static Bundle getBundle(Message message) {
		return message.getData();
	}
}
