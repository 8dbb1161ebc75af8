/*
 * Sends requests through the app-server clients to the local server and checks what goes out and
 * how replies are read. It checks the request line, the standard headers and the body. A
 * ReturnCode of 100, or none at all, passes. Any other code throws AppServerException with the
 * reply's ErrorKeyValues. Code 50 stores a maintenance period that blocks later calls. A
 * RecommendedVersion header stores an upgrade hint. An HTTP error status throws EndpointException.
 */
package no.calvadex.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.calvadex.mobile.base.MaintenancePrefs;
import no.calvadex.mobile.base.UpgradeNotePrefs;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.EndpointException;

/** What the app-server clients send and how they read the ReturnCode and error replies. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest extends OnLocalServer {
    @Test
    public void getSendsPathQueryAndStandardHeadersAndReadsTheBody() {
        // The server's next reply carries ReturnCode 100, the code the client accepts, so the HTML
        // body is handed over to the StringBuilder.
        server.reply(200, "<p>Zone 1 and 2</p>", "ReturnCode", "100");
        StringBuilder html = new StringBuilder();
        RestClient client = new TicketDetailsRestClient(info, "Product/GetTicketDetails/", html);
        client.addQueryParam("stopIDfrom", "12");
        // The value is form-encoded in the query: the comma becomes %2C and the space becomes +,
        // which gives zones=1%2C2+b.
        client.addQueryParam("zones", "1,2 b");
        client.sendToServer(RestClient.HttpMethod.GET);

        LocalServer.Request r = server.last();
        assertEquals("GET", r.method);
        assertEquals("/Product/GetTicketDetails/?stopIDfrom=12&zones=1%2C2+b", r.pathAndQuery);
        assertEquals("android", r.header("AppPlatform"));
        assertEquals("109", r.header("OwnerId"));
        assertEquals("instance-1", r.header("InstanceID"));
        assertEquals("application/json", r.header("content-type"));
        // CurrentTime is only checked to be a plausible epoch number, since its exact value
        // depends on the moment the test runs.
        assertTrue(Long.parseLong(r.header("CurrentTime")) > 1_500_000_000L);
        assertEquals("<p>Zone 1 and 2</p>", html.toString());
    }

    @Test
    public void postSendsTheJsonBodyAndAcceptsAMissingReturnCode() throws Exception {
        // No reply is queued here, so the server's default reply, which has no ReturnCode header,
        // must still be accepted.
        RestClient client = new SavePinRequest(info, "Common/SavePinCode");
        client.setBody(new JSONObject().put("PinCode", "1234"));
        client.sendToServer(RestClient.HttpMethod.POST);

        LocalServer.Request r = server.last();
        assertEquals("POST", r.method);
        assertEquals("/Common/SavePinCode", r.pathAndQuery);
        assertEquals("1234", new JSONObject(r.body).getString("PinCode"));
    }

    @Test
    public void otherReturnCodesFailWithTheErrorKeyValues() {
        // Each Key/Value pair in ErrorKeyValues can be read from the exception by its key, for
        // example Title gives "Wrong PIN".
        server.reply(200, "{\"ErrorKeyValues\":[{\"Key\":\"Title\",\"Value\":\"Wrong PIN\"},"
                + "{\"Key\":\"Message\",\"Value\":\"Try again\"}]}", "ReturnCode", "1074");
        try {
            new StatusRequest(info, "Common/CheckStatus").sendToServer(RestClient.HttpMethod.GET);
            fail();
        } catch (AppServerException e) {
            assertEquals(1074, e.code);
            assertEquals("Wrong PIN", e.getString("Title"));
            assertEquals("Try again", e.getString("Message"));
        }
    }

    @Test
    public void maintenanceIsStoredAndLaterCallsFailWithoutReachingTheServer() {
        // RetryAfter is in epoch seconds, ten minutes ahead. MaintenancePrefs stores it in
        // milliseconds, so the check multiplies it by 1000.
        long retryAfter = System.currentTimeMillis() / 1000 + 600;
        server.reply(200, "{\"ErrorKeyValues\":[{\"Key\":\"RetryAfter\",\"Value\":\"" + retryAfter + "\"},"
                + "{\"Key\":\"Title\",\"Value\":\"Maintenance\"}]}", "ReturnCode", "50");
        // Both calls must fail with code 50. The size check below shows that only the first one
        // reached the server, and the second was refused locally from the stored maintenance
        // state.
        for (int i = 0; i < 2; i++) {
            try {
                new StatusRequest(info, "Common/CheckStatus").sendToServer(RestClient.HttpMethod.GET);
                fail();
            } catch (AppServerException e) {
                assertEquals(50, e.code);
            }
        }
        assertEquals(1, server.requests.size());
        assertEquals(retryAfter * 1000, MaintenancePrefs.getExpectedWorkingAt(context));
        assertEquals("Maintenance", MaintenancePrefs.getMaintenanceMessage(context).title.toString());
    }

    @Test
    public void recommendedVersionIsStoredAndBadHttpStatusFailsWhenTheBodyIsRead() {
        // The version 999999 is well above any real build, so an upgrade hint must be recorded.
        // The check accepts either of the two upgrade states.
        server.reply(200, "", "RecommendedVersion", "999999");
        new StatusRequest(info, "Common/CheckStatus").sendToServer(RestClient.HttpMethod.GET);
        assertTrue(UpgradeNotePrefs.UpgradeNotePrefsHelper.isUpgradeRequested(context)
                || UpgradeNotePrefs.UpgradeNotePrefsHelper.shouldShowUpgradeNote(context));

        // The 500 status does not fail when the request is sent. It fails with code 5018 when the
        // client reads the body.
        server.reply(500, "oops");
        try {
            new TicketDetailsRestClient(info, "Product/GetTicketDetails/", new StringBuilder())
                    .sendToServer(RestClient.HttpMethod.GET);
            fail();
        } catch (EndpointException e) {
            assertEquals(5018, e.code);
            // EndpointException keeps the two leading path segments without their slashes.
            assertEquals("Product/GetTicketDetails", e.path);
        }
    }

    @Test
    public void pickupStatusIsReadPastAFieldTheAppDoesNotKnow() throws Exception {
        no.calvadex.mobile.favorites.ServicesTestSupport.freshApp();
        server.reply(200, "{\"PrePurchasedTicketStatus\":[{\"TicketID\":4001,\"PickupCode\":\"ABC123\",\"Status\":2,\"Date\":1700000000}]}",
                "ReturnCode", "100");
        // One-element array, so the lambda run on the worker can report whether the pickup status
        // was updated.
        Boolean[] updated = {Boolean.FALSE};
        // The request runs on a worker thread through onWorker rather than on the test thread.
        no.calvadex.mobile.favorites.ServicesTestSupport.onWorker(() -> {
            new PickupStatusRestClient(info, "Order/GetPrePurchasedTicketStatus/", updated).sendToServer(RestClient.HttpMethod.GET);
            return null;
        });
        assertTrue(updated[0]);
    }
}
