/*
 * Card payment method with id 2, which PaymentMethod.fromJson creates for MethodOfPaymentID 2. All
 * other behaviour comes from CardPayment.
 */
package no.calvadex.mobile.model.payment;

import no.akt.aktbillett.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class MastercardPayment extends CardPayment {
    public static final MastercardPayment.Companion Companion = new MastercardPayment.Companion((byte) 0);

    @Override
    public final int getMethodId() {
        // This is not id 1, so PaymentMethod.findDefault never returns this method.
        return 2;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_mastercard;
    }

    public MastercardPayment(JSONObject jsonObject) throws JSONException {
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
