/*
 * Fetches the tickets linked to a route selection. It fills the action's URL template with the
 * selection's zones, sends a GET through an anonymous StringRestClient, and returns the result
 * list together with that URL in a Holder. The AssociableTicketList is created before the request
 * and filled from inside parseResponse, so it is the state shared between the client callback and
 * the caller.
 */
package no.calvadex.mobile.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.action.association.AssociableTicket;
import no.calvadex.mobile.model.action.association.AssociableTicketList;
import no.calvadex.mobile.model.action.distance.TicketSelection;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AssociatedTicketsRequests {

	public static Holder<AssociableTicketList> fetchAssociatedTickets(ClientInfo clientInfo,
	                                                                  ActionDef actionDef,
	                                                                  final TicketSelection selection) {
		// Actions without an associated-tickets URL are rejected before any request is built.
		if (actionDef.urlGetAssociatedTickets == null)
			throw new IllegalArgumentException("UrlGetAssociatedTickets cannot be null");

		final AssociableTicketList result = new AssociableTicketList();

		try {
			// A missing via becomes an empty string, so the {zoneVia} placeholder is always
			// replaced.
			final String via = selection.getVia() != null ? selection.getVia() : "";
			// Each zone placeholder becomes the stop's URL-encoded label, or an empty string when
			// that stop is null; for example, a label "A B" is inserted as "A+B".
			final String url =
					actionDef.urlGetAssociatedTickets
							.replace("{zoneFrom}",
								selection.fromStop != null ? URLEncoder.encode(selection.fromStop.getLabel(), "UTF-8") : "")
							.replace("{zoneTo}",
								selection.toStop != null ? URLEncoder.encode(selection.toStop.getLabel(), "UTF-8") : "")
							.replace("{zoneVia}", via);

			new StringRestClient(clientInfo, url) {
				@Override
				protected void parseResponse(final String json) throws JSONException {
					JSONObject object = new JSONObject(json);
					JSONArray tickets = object.optJSONArray("AssociatedTickets");

					// Without an AssociatedTickets array, result.tickets keeps whatever the list
					// was constructed with.
					if (tickets != null) {
						AssociableTicket[] tickArray = new AssociableTicket[tickets.length()];

						for (int i = 0; i < tickArray.length; ++i) {
							JSONObject ticket = tickets.getJSONObject(i);
							// NrOfZones, TicketID and OrderProductID are read with get methods, so
							// a ticket missing any of them throws JSONException.
							int zoneCount = ticket.getInt("NrOfZones");
							long ticketId = ticket.getLong("TicketID");
							// ZonesNotIncluded is optional; optJSONArray yields null when it is
							// absent, and that null is passed to JsonUtils.toStringArray.
							String[] zones = JsonUtils.toStringArray(ticket.optJSONArray("ZonesNotIncluded"));

							tickArray[i] = new AssociableTicket(
									zoneCount,
									ticketId,
									zones,
									ticket.getInt("OrderProductID"));
						}

						result.tickets = tickArray;
					}
				}
			}.sendToServer(RestClient.HttpMethod.GET);
			Thread.yield();

			return new Holder<>(result, url);
		} catch (UnsupportedEncodingException e) {
			throw new AppException(e);
		}
	}
}
