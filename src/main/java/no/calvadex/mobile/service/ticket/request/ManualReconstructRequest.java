/*
 * Sends manually entered Credentials to Order/ReconstructApp as a mode-2 ticket request. It uses
 * the same endpoint as the cloud-device request, but sends an instance name and PIN instead of an
 * instance id. The credentials travel as one nested bundle under "ReconstructManual", read back by
 * the Bundle constructor when TicketRequest.fromBundle sees mode 2.
 */
package no.calvadex.mobile.service.ticket.request;

import android.os.Bundle;

import androidx.annotation.NonNull;

import no.calvadex.mobile.model.ticket.Credentials;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that reconstructs the app from manually entered credentials.
 */
final class ManualReconstructRequest extends TicketRequest {
    @NonNull private Credentials manual;

    ManualReconstructRequest(@NonNull Credentials manual) {
        // Mode 2 must match the case in TicketRequest.fromBundle that calls the Bundle
        // constructor.
        super(2);
        this.manual = manual;
    }

    ManualReconstructRequest(@NonNull Bundle bundle) {
        super(2);
        this.manual = new Credentials(bundle.getBundle("ReconstructManual"));
    }

    @Override
    final void writeToBundle(@NonNull Bundle bundle) {
        bundle.putBundle("ReconstructManual", manual.toBundle());
    }

    @NonNull
    @Override
    public final JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("InstanceName", manual.instanceName);
        // The password field is sent under the key PinCode.
        object.put("PinCode", manual.password);
        return object;
    }

    @NonNull
    @Override
    public final CharSequence getLabel() {
        return manual.instanceName;
    }

    @NonNull
    @Override
    public final String getEndpoint() {
        return "Order/ReconstructApp";
    }
}
