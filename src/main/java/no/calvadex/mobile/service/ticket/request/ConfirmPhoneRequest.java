/*
 * Carries a phone number and its PaymentOptions as a mode-3 ticket request posted to
 * User/ConfirmRegisterPhone. Both objects are stored as nested bundles under "PhoneNumber" and
 * "RST", which the Bundle constructor reads back when TicketRequest.fromBundle sees mode 3. toJson
 * lets the phone number add its own fields and then adds rst.status under "Token". The label is
 * the number in international format.
 */
package no.calvadex.mobile.service.ticket.request;

import android.os.Bundle;

import androidx.annotation.NonNull;

import no.calvadex.mobile.model.PaymentOptions;
import no.calvadex.mobile.model.phone.PhoneNumber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that confirms the registration of a phone number.
 */
public final class ConfirmPhoneRequest extends TicketRequest {
    /** Bundle key under which a ConfirmPhoneRequest travels between the registration screens and loaders. */
    public static final String TAG = ConfirmPhoneRequest.class.getName();
    /**
     * KEY holds the same string as TAG, so both name one and the same bundle key.
     */
    public static final String KEY = TAG;
    @NonNull private final PhoneNumber phone;
    @NonNull private final PaymentOptions rst;

    ConfirmPhoneRequest(@NonNull PhoneNumber phone, @NonNull PaymentOptions rst) {
        // Mode 3 ties this class to the third case of TicketRequest.fromBundle; the Bundle
        // constructor must pass the same value.
        super(3);
        this.phone = phone;
        this.rst = rst;
    }

    ConfirmPhoneRequest(@NonNull Bundle bundle) {
        super(3);
        this.phone = new PhoneNumber(bundle.getBundle("PhoneNumber"));
        this.rst = new PaymentOptions(bundle.getBundle("RST"));
    }

    @Override
    final void writeToBundle(@NonNull Bundle bundle) {
        // These key names must stay in step with the Bundle constructor, which reads them back.
        bundle.putBundle("PhoneNumber", phone.toBundle());
        bundle.putBundle("RST", rst.toBundle());
    }

    @NonNull
    @Override
    public final JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();
        this.phone.addToJson(object);
        // The token sent to the server is taken from rst.status.
        object.put("Token", rst.status);
        return object;
    }

    @NonNull
    @Override
    public final CharSequence getLabel() {
        return this.phone.formatInternational();
    }

    @NonNull
    @Override
    public final String getEndpoint() {
        return "User/ConfirmRegisterPhone";
    }
}
