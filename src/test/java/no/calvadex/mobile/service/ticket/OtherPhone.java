package no.calvadex.mobile.service.ticket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.content.Context;

import no.calvadex.mobile.api.PrePurchaseApi;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.purchase.TicketService;

import org.json.JSONObject;

import stubs.mobileservices.MobileServicesServer;

/**
 * Another phone on the same server (not this app): gets its own instance and buys a paid ticket or
 * pickup code in the server's protocol, so that this app can restore or pick them up.
 */
public final class OtherPhone {
    final MobileServicesServer server;
    public final String instanceId;
    public final String instanceName;

    public OtherPhone(MobileServicesServer server) throws Exception {
        this.server = server;
        JSONObject instance = call("Common/GenerateInstanceID", null, "{}");
        instanceId = instance.getString("InstanceID");
        instanceName = instance.getString("InstanceName");
    }

    /** Buys a paid single ticket (one adult, one zone) and returns its order id; 12 = pickup code. */
    public long buySingleTicket(int orderType, long startSeconds) throws Exception {
        JSONObject order = call("Order/AddOrder", instanceId, "{\"ActionID\":1,\"Passengers\":[{\"ProfileID\":1,"
                + "\"NrOfPassengers\":1,\"ProductID\":101}],\"NrOfZones\":1,\"ValidAllZones\":false,\"ZoneFrom\":\"Sentrum\","
                + "\"StartDate\":" + startSeconds + ",\"Price\":40.0,\"MethodOfPaymentID\":1,\"OrderType\":" + orderType + "}");
        String confirm = order.getString("ConfirmationUrl");
        call(confirm, instanceId, null);
        return Long.parseLong(confirm.substring(confirm.lastIndexOf('/') + 1));
    }

    /** The pickup code of a pre-purchase order. */
    public String pickupCode(long orderId) throws Exception {
        return call("Order/GetTicket/" + orderId, instanceId, null)
                .getJSONObject("PrePurchaseInfo").getString("PrePurchasedPickUpCode");
    }

    /**
     * Gives the app a single ticket starting at the time: bought here as a pickup code (payments
     * must be set paid) and picked up by the app as the pickup-code screen does. Call off the main thread.
     */
    public void giveTicketTo(Context app, long startSeconds) throws Exception {
        String code = pickupCode(buySingleTicket(TicketOrderType.PRE_PURCHASE.code, startSeconds));
        String url = PrePurchaseApi.getPrePurchasedTicket(ClientInfo.create(app), code).value;
        TicketService.Companion.fetchAndConfirmTicket(app, url, -1, false);
    }

    public void savePin(String pin) throws Exception {
        call("Common/SavePinCode", instanceId, "{\"PinCode\":\"" + pin + "\"}");
    }

    /** Moves the app's tickets to this phone, as restoring the app's instance on a new phone does (the id hashed as the app hashes it). */
    public void restoreFrom(String instanceName, String instanceId) throws Exception {
        call("Order/ReconstructApp", this.instanceId, "{\"InstanceName\":\"" + instanceName + "\",\"InstanceID\":\""
                + no.calvadex.mobile.i.datetime.TextUtilsKt.md5(instanceId.toUpperCase(no.calvadex.mobile.util.Locales.NO_LOCALE)) + "\"}");
    }

    private JSONObject call(String path, String instance, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestProperty("content-type", "application/json");
        if (instance != null) c.setRequestProperty("InstanceID", instance);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(b);
        }
        String text = b.toString(StandardCharsets.UTF_8.name());
        if (!"100".equals(c.getHeaderField("ReturnCode"))) throw new IllegalStateException(path + ": " + text);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
