/*
 * Turns payment events into android.os.Message objects and back. toMessage puts the constant's
 * code in what and attaches the Bundle. fromMessage scans values() for that code and returns null
 * for any unknown code, and getBundle returns the attached data.
 */
package no.calvadex.mobile.service.ticket;

import android.os.Bundle;
import android.os.Message;

public enum PaymentMessage {
	NEW_PAYMENT_REFERENCE_SAVED(0),
	PURCHASE_SUCCESS_VIEW_TICKET(1),
	PAYMENT_INPUT_REQUESTED(2),
	LOST_NETWORK(3),
	EXCEPTION(4);
	private int code;

	PaymentMessage(int code) {
		this.code = code;
	}

	public static Message toMessage(PaymentMessage type, Bundle data) {
		// Message.obtain reuses a message from the platform pool instead of allocating a new one.
		Message message = Message.obtain();
		message.what = type.code;
		message.setData(data);
		return message;
	}

	public static PaymentMessage fromMessage(Message message) {
		int code = message.what;
		for (PaymentMessage purchaseMessage : values()) {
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
