/*
 * Sends the pickup code as a POST and returns, in a Holder paired with the endpoint path, the URL
 * that ConfirmationUrlCallback appended to the shared builder.
 */
package no.calvadex.mobile.api;

import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;

/**
 * Turns a pickup code into the confirmation (ticket) URL of the prepurchased ticket.
 */
public final class PrePurchaseApi {
    private PrePurchaseApi() {
    }

    public static Holder<String> getPrePurchasedTicket(ClientInfo clientInfo, String pickupCode) {
        StringBuilder confirmationUrl = new StringBuilder();
        new ConfirmationUrlCallback(clientInfo, confirmationUrl,
                "PrePurchasedOrder/GetPrePurchasedTicket/" + pickupCode + "/").sendToServer(RestClient.HttpMethod.POST);
        Thread.yield();
        // An empty builder means nothing was appended, so the Holder gets null.
        return new Holder<>(confirmationUrl.length() == 0 ? null : confirmationUrl.toString(),
                "PrePurchasedOrder/GetPrePurchasedTicket/");
    }
}
