/*
 * Turns summary-screen events into android.os.Message objects and back. Each constant's code goes
 * in what and the payload rides as the Message's Bundle. fromMessage returns null for a code
 * outside 0 to 4, so callers must handle null.
 */
package no.calvadex.mobile.service.ticket;

import android.os.Bundle;
import android.os.Message;

public enum SummaryMessage {
	DISPLAY_SPINNER(0),
	DISPLAY_PROGRESS_BAR(1),
	LOST_NETWORK(2),
	EXCEPTION(3),
	SUMMARY(4);
	private int code;

	SummaryMessage(int code) {
		this.code = code;
	}

	public static Message toMessage(SummaryMessage type, Bundle data) {
		Message message = Message.obtain();
		message.what = type.code;
		message.setData(data);
		return message;
	}

	public static SummaryMessage fromMessage(Message message) {
		int code = message.what;
		for (SummaryMessage summaryMessage : values()) {
			if (summaryMessage.code == code) {
				return summaryMessage;
			}
		}
		return null;
	}

	public static Bundle getBundle(Message message) {
		return message.getData();
	}
}
