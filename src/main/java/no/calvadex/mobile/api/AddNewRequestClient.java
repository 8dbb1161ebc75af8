/*
 * A StringRestClient for the ContactForm/AddNewRequest call. It turns server codes 990 and 999
 * into an AppServerException tagged with that call's name and sends every other code to the base
 * class. It declines body parsing for any headers, which is why parseResponse is empty.
 */
package no.calvadex.mobile.api;

import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.ClientInfo;

public final class AddNewRequestClient extends StringRestClient {
	public AddNewRequestClient(ClientInfo clientInfo, CharSequence endPoint) {
		super(clientInfo, endPoint);
	}

	@Override
	protected AppServerException createErrorForCode(int errorCode) {
		switch (errorCode) {
			case 990:
			case 999:
				return new AppServerException(errorCode, "ContactForm/AddNewRequest");
			default:
				return super.createErrorForCode(errorCode);
		}
	}

	@Override
	protected void parseResponse(String json) {
	}

	@Override
	protected boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
		return false;
	}
}
