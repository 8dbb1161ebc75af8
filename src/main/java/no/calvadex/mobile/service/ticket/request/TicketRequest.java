package no.calvadex.mobile.service.ticket.request;

import android.os.Bundle;

import androidx.annotation.NonNull;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.CloudDevice;
import no.calvadex.mobile.model.PaymentOptions;
import no.calvadex.mobile.model.phone.PhoneNumber;
import no.calvadex.mobile.model.ticket.Credentials;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request sent to the ticket service that can be stored in a bundle
 * and serialized into JSON.
 */
public abstract class TicketRequest implements BundleSerializable {
    public static final String TAG = TicketRequest.class.getName();
    public int mode;

    // Creates a request from the given cloud device
    public static TicketRequest ofDevice(@NonNull CloudDevice device) {
        return new CloudDeviceRequest(device);
    }

    // Creates a request from manually entered credentials
    public static TicketRequest ofManual(@NonNull Credentials manual) {
        return new ManualReconstructRequest(manual);
    }

    // Creates a request from the given phone number
    public static TicketRequest ofPhone(@NonNull PhoneNumber phone, @NonNull PaymentOptions rst) {
        return new ConfirmPhoneRequest(phone, rst);
    }

    // Creates a request from the given bundle
    public static TicketRequest fromBundle(@NonNull Bundle bundle) {
        // The mode is stored under "m" by toBundle. Only 1, 2 and 3 map to a subclass. A bundle
        // without "m" reads as 0 and, like any other value, throws.
        final int mode = bundle.getInt("m");
        switch (mode) {
            case 1: return new CloudDeviceRequest(bundle);
            case 2: return new ManualReconstructRequest(bundle);
            case 3: return new ConfirmPhoneRequest(bundle);
            default: throw new IllegalStateException();
        }
    }

    /**
     * Each subclass passes a fixed mode here, and it must match that subclass's case in
     * fromBundle, or a bundle round trip builds the wrong type or throws.
     */
    TicketRequest(int mode) {
        this.mode = mode;
    }

    /**
     * Serializes this ticket request into a bundle.
     */
    @NonNull
    @Override
    public final Bundle toBundle() {
        final Bundle bundle = new Bundle();
        // The mode is written before the subclass fields so fromBundle can pick the right subclass
        // constructor when reading back.
        bundle.putInt("m", mode);
        writeToBundle(bundle);
        return bundle;
    }

    /**
     * Writes the fields of this request into the given bundle.
     */
    abstract void writeToBundle(@NonNull Bundle bundle);

    /**
     * Serializes this ticket order into JSON.
     */
    @NonNull
    public abstract JSONObject toJson() throws JSONException;

    /**
     * Returns the endpoint path for this ticket order.
     */
    @NonNull
    public abstract String getEndpoint();

    /**
     * Returns a label suitable for displaying this ticket order.
     */
    @NonNull
    public abstract CharSequence getLabel();
}
