/*
 * Card payment method with id 1, created by PaymentMethod.fromJson. Everything except the id and
 * icon comes from CardPayment.
 */
package no.calvadex.mobile.model.payment;

import no.akt.aktbillett.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class VisaPayment extends CardPayment {
    public static final VisaPayment.Companion Companion = new VisaPayment.Companion((byte) 0);

    @Override
    public final int getMethodId() {
        // PaymentMethod.findDefault looks for id 1, so this is the method it returns.
        return 1;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_visa;
    }

    public VisaPayment(JSONObject jsonObject) throws JSONException {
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
