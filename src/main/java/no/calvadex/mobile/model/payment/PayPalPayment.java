/*
 * Describes payment method id 67, made by PaymentMethod.fromJson. It is external, always
 * available, never needs an upgrade, allows recurring use, and supports an agreement without
 * requiring one. Its flags match the id 68 method. It differs only in id and icon, and its info
 * text stays the empty default.
 */
package no.calvadex.mobile.model.payment;

import android.content.Context;

import no.akt.aktbillett.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayPalPayment extends PaymentMethod {
    public static final Companion Companion = new Companion((byte) 0);

    @Override
    public final int getMethodId() {
        // equals and hashCode use only this id, so two objects with id 67 count as equal whatever
        // their JSON.
        return 67;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_paypal;
    }

    @Override
    public final boolean isAgreementRequired() {
        return false;
    }

    @Override
    public final boolean supportsAgreement() {
        return true;
    }

    @Override
    public final boolean isPspBacked() {
        return false;
    }

    @Override
    public final boolean isAvailable(Context context) {
        return true;
    }

    @Override
    public final boolean isExternal() {
        return true;
    }

    @Override
    public final boolean isRecurringAllowed() {
        return true;
    }

    @Override
    public final boolean requiresUpgrade(Context context) {
        return false;
    }

    public PayPalPayment(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
