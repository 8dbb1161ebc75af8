/*
 * Ticket lookups and reconstruction checks against the server. getTickets sends the request's JSON
 * to its own endpoint and gathers tickets, payment agreements and a limit into one SearchState.
 * checkReconstruction sends the known cloud devices and keeps those the server recognizes, matched
 * back to local entries by instance name. Both adjust return-code handling in anonymous
 * StringRestClient subclasses and return a Holder tagged with the operation.
 */
package no.calvadex.mobile.api;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.calvadex.mobile.api.RestClient.HttpMethod;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.CloudDevice;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.TicketConfirmation;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ticket.SearchState;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.service.ticket.request.TicketRequest;
import no.calvadex.mobile.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ticket API. Each method sends one synchronous POST and returns the result parsed by the time
 * sendToServer returns.
 */
public final class TicketApi {

    public static Holder<SearchState> getTickets(ClientInfo request, TicketRequest ticketRequest, final PaymentTypeCache paymentTypeCache) {
        final SearchState searchState = new SearchState();
        StringRestClient client = new StringRestClient(request, ticketRequest.getEndpoint()) {
            @Override
            protected AppServerException createErrorForCode(int code) {
                // searchState.enabled becomes false for a 102 before the code is remapped.
                if (code == 102) {
                    searchState.enabled = false;
                    code = 100; // handled like a successful response
                }

                return super.createErrorForCode(code);
            }

            @Override protected void parseResponse(String json) throws JSONException {
                JSONObject response = new JSONObject(json);

                // isNull covers both a missing key and a JSON null, so either leaves the list
                // empty.
                if (!response.isNull("Tickets")) {
                    JSONArray ticketsJson = response.getJSONArray("Tickets");

                    for (int i = 0; i < ticketsJson.length(); i++) {
                        searchState.stops.add(new TicketConfirmation(ticketsJson.getJSONObject(i)));
                    }
                }

                if (!response.isNull("Agreements")) {
                    JSONArray array = response.getJSONArray("Agreements");

                    for (int i = 0; i < array.length(); i++) {
                        PaymentReference reference = new PaymentReference(array.getJSONObject(i), paymentTypeCache);
                        // Example: agreements at positions 0, 1 and 2 gain 0, 1000 and 2000 on
                        // lastUsed, so equal server values become distinct in list order.
                        reference.lastUsed = reference.lastUsed + (1000 * i); // Offset by one second per position in the list
                        searchState.zones.add(reference);
                    }
                }

                // Limit is required: getInt throws JSONException when it is missing or not a
                // number.
                searchState.radius = response.getInt("Limit");
            }
        };

        try {
            client.setBody(ticketRequest.toJson());
        } catch (JSONException ex) {
            // ignored
        }

        client.sendToServer(HttpMethod.POST);
        Thread.yield();

        // The operation name comes from the request, so the holder is tagged with the endpoint
        // that was called.
        return new Holder<>(searchState, ticketRequest.getEndpoint());
    }

    public static Holder<List<CloudDevice>> checkReconstruction(ClientInfo request, Map<String, CloudDevice> instances) {
        final JSONObject container = new JSONObject();
        final JSONArray array = new JSONArray();
        final List<CloudDevice> listToReturn = new ArrayList<>();

        // Only the map values are sent, each as one InstanceID and InstanceName pair; an empty map
        // sends an empty Instances array.
        final Iterator<Map.Entry<String, CloudDevice>> mapIterator = instances.entrySet().iterator();
        try {
            while (mapIterator.hasNext()) {
                final Map.Entry<String, CloudDevice> pair = mapIterator.next();
                final CloudDevice device = pair.getValue();

                JSONObject json = new JSONObject();
                json.put("InstanceID", device.instanceIdMD5);
                json.put("InstanceName", device.instanceName);
                array.put(json);
            }
            container.put("Instances", array);
        } catch (JSONException ignored) {
        }

        StringRestClient client = new StringRestClient(request, "Order/CheckIfReconstruction") {
            // Per-client flag that starts true; createErrorForCode clears it on code 200, so
            // shouldParseBody then reports false.
            private boolean hasValidDevices = true;

            @Override
            protected AppServerException createErrorForCode(int code) {
                if (code == 200) { // No valid backup devices: not an error, but nothing to parse
                    Logger.logInfo("ReconstructClient", "App-server found no valid backup devices");
                    hasValidDevices = false;
                    // Remapped to 100, the same code getTickets hands on for a handled response.
                    return super.createErrorForCode(100);
                }

                return super.createErrorForCode(code);
            }

            @Override
            protected boolean shouldParseBody(SimpleArrayMap<String, String> respHeaders) {
                return hasValidDevices;
            }

            @Override
            protected void parseResponse(String json) throws JSONException {
                JSONArray respArray = new JSONObject(json).getJSONArray("Instances");
                for (int i = 0; i < respArray.length(); i++) {

                    JSONObject jsonObject = respArray.getJSONObject(i);
                    String instanceIdMD5ofSentImei = jsonObject.getString("InstanceID");
                    String instanceName = jsonObject.getString("InstanceName");

                    // The response is matched by InstanceName against the map keys, so the map
                    // must be keyed by instance name for devices to be found.
                    CloudDevice instance = instances.get(instanceName);
                    if (instance == null) {
                        Logger.logDebug("ReconstructClient", "CheckIfReconstruction returned unknown instanceName: " + instanceName
                                + ". InstanceIdMD5 returned was " + instanceIdMD5ofSentImei);
                    } else {
                        // Device name and expiration come from the local entry; the InstanceID is
                        // the one the server returned.
                        listToReturn.add(new CloudDevice(instance.deviceName, instanceName, instanceIdMD5ofSentImei, instance.latestTicketExpirationMs));
                    }
                }
            }
        };

        client.setBody(container);
        client.sendToServer(HttpMethod.POST);
        Thread.yield();

        // The list holds only recognized devices, in response order, and is empty when nothing
        // matched or the body was skipped.
        return new Holder<>(listToReturn, "Order/CheckIfReconstruction");
    }
}
