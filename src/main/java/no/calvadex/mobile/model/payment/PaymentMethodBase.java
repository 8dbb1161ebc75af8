/*
 * Abstract pass-through layer that adds nothing and only forwards the JSON to PaymentMethod.
 */
package no.calvadex.mobile.model.payment;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PaymentMethodBase extends PaymentMethod {
    public PaymentMethodBase(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
}
