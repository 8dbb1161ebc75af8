package no.calvadex.mobile.api;

import kotlin.Unit;

import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests that change or check the user's profile. Their responses carry no data.
 */
public final class UserProfileRequests {

	/**
	 * @param clientInfo     client and authentication information needed to perform the change
	 * @param currentPinCode the old pass code of the user
	 * @param newPinCode     the new pass code of the user
	 * @return a holder without data for the request's endpoint
	 */
	public static Holder<Unit> changePinCode(ClientInfo clientInfo, String currentPinCode, String newPinCode) {
		// Both codes are required, and nothing is sent when either is null.
		if (currentPinCode == null || newPinCode == null)
			throw new IllegalArgumentException("Passwords are needed for change");

		RestClient client = new StringRestClient(clientInfo, "Common/ChangePinCode") {
			@Override
			protected void parseResponse(String json) {
			}

			// The response body is skipped, so buildUrl is never given anything to handle.
			@Override
			protected boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
				return false;
			}
		};

		try {
			JSONObject body = new JSONObject();
			body.put("OldPinCode", currentPinCode);
			body.put("NewPinCode", newPinCode);
			client.setBody(body);
		} catch (JSONException e) {
			// Every request in this class wraps failures from building its body with code 5020.
			throw new CodeException(e, 5020);
		}

		client.sendToServer(RestClient.HttpMethod.POST);
		Thread.yield();

		// The data is always null. Only the endpoint is reported back.
		return new Holder<>((Unit) null, "Common/ChangePinCode");
	}

	/**
	 * A null authentication fails at once. Otherwise the body holds only the fields that
	 * authentication writes.
	 */
	public static Holder<Unit> checkUserProfile(ClientInfo clientInfo, final Authentication authentication) {
		if (authentication == null) throw new IllegalArgumentException("Missing password");

		RestClient client = new StringRestClient(clientInfo, "Common/CheckUserProfile") {
			@Override
			protected void parseResponse(String json) {
			}

			@Override
			protected boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
				return false;
			}
		};

		try {
			JSONObject body = new JSONObject();
			authentication.toJson(body);
			client.setBody(body);
		} catch (Exception e) {
			throw new CodeException(e, 5020);
		}

		client.sendToServer(RestClient.HttpMethod.POST);
		Thread.yield();

		return new Holder<>((Unit) null, "Common/CheckUserProfile");
	}

	/**
	 * Changes payment limit.
	 *
	 * @param authentication The authentication to use.
	 * @param limit          The new limit.
	 * @param clientInfo     Client info.
	 * @return A holder without data for the request's endpoint.
	 */
	public static Holder<Unit> changePaymentLimit(final Authentication authentication, int limit,
	                                              final ClientInfo clientInfo) {

		// Unlike the other two requests, the client's default body handling is kept here.
		final RestClient client = new StringRestClient(clientInfo, "Common/ChangePaymentLimit") {
			@Override
			protected void parseResponse(final String json) {
			}
		};

		// A null authentication throws inside this block and is therefore wrapped as a
		// CodeException instead of escaping as a NullPointerException.
		try {
			JSONObject body = new JSONObject();
			body.put("NewLimit", limit);
			authentication.toJson(body);
			client.setBody(body);
		} catch (Exception e) {
			throw new CodeException(e, 5020);
		}

		client.sendToServer(RestClient.HttpMethod.POST);
		Thread.yield();

		return new Holder<>((Unit) null, "Common/ChangePaymentLimit");
	}
}
