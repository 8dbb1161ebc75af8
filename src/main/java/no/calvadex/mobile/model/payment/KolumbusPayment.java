/*
 * Describes payment method id 40, created by PaymentMethod.fromJson. It is external, always
 * available and needs no upgrade, but supports no agreement and allows no recurring use. It
 * extends PaymentMethodBase, which only forwards the JSON to PaymentMethod, and it keeps the
 * default empty info text.
 */
package no.calvadex.mobile.model.payment;

import android.content.Context;

import no.akt.aktbillett.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class KolumbusPayment extends PaymentMethodBase {
    public static final Companion Companion = new Companion((byte) 0);

    @Override
    public final int getMethodId() {
        return 40;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_logo_kolumbus;
    }

    @Override
    public final boolean isAgreementRequired() {
        return false;
    }

    @Override
    public final boolean supportsAgreement() {
        // Unlike the external methods with ids 67 and 68, this one neither supports agreements nor
        // allows recurring use.
        return false;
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
        return false;
    }

    @Override
    public final boolean requiresUpgrade(Context context) {
        return false;
    }

    public KolumbusPayment(JSONObject jsonObject) throws JSONException {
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
