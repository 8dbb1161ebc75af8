/*
 * Keeps a confirmation step's ticket URL, confirmation URL, stored ticket and optional service
 * error, and copies them into and out of an Android Bundle under fixed keys.
 */
package no.calvadex.mobile.model;

import android.os.Bundle;

import no.calvadex.mobile.error.ExceptionBundle;
import no.calvadex.mobile.model.room.PurchaseWrapper;

public final class ConfirmationState implements BundleSerializable {

    public ExceptionBundle serviceException;
    private String ticketUrl;
    public PurchaseWrapper storedTicket;
    public String confirmationUrl;

    public ConfirmationState(String ticketUrl) {
        this.ticketUrl = ticketUrl;
    }

    /**
     * Restores serviceException only when its key exists, matching toBundle, which writes it only
     * when non-null; the two URLs read as null when absent.
     */
    public ConfirmationState(Bundle state) {
        confirmationUrl = state.getString("confirmationUrl");
        ticketUrl = state.getString("ticketUrl");
        storedTicket = PurchaseWrapper.UsePurchase.fromBundle(
                state.getBundle(PurchaseWrapper.UsePurchase.getClassName()));
        if (state.containsKey("serviceException")) {
            serviceException = new ExceptionBundle(state.getBundle("serviceException"));
        }
    }

    @Override
    public Bundle toBundle() {
        final Bundle b = new Bundle();
        b.putString("confirmationUrl", confirmationUrl);
        b.putString("ticketUrl", ticketUrl);
        // The stored ticket is keyed by the UsePurchase class name, the same key the Bundle
        // constructor reads it back from.
        b.putBundle(PurchaseWrapper.UsePurchase.getClassName(),
                storedTicket.toBundle());
        if (serviceException != null) {
            b.putBundle("serviceException", serviceException.toBundle());
        }
        return b;
    }
}
