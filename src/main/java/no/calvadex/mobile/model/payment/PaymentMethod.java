/*
 * Base type for payment methods parsed from server JSON. fromJson reads MethodOfPaymentID and
 * picks a subclass; that subclass's constructor chain ends here, where the name and agreement flag
 * are read and the raw JSON text is kept. That text is the whole saved state: toBundle stores it
 * and fromBundle reparses it through fromJson, which rebuilds the same subclass. Equality and
 * hashing use only the method id.
 */
package no.calvadex.mobile.model.payment;

import android.content.Context;
import android.os.Bundle;

import java.util.Collection;

import no.calvadex.mobile.model.BundleSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PaymentMethod implements BundleSerializable {
    public final String paymentName;

    public abstract int getMethodId();

    public abstract boolean isAvailable(Context context);

    public abstract boolean requiresUpgrade(Context context);

    public abstract int getIconRes();

    public CharSequence getInfo(Context context) {
        return "";
    }

    public CharSequence getReplaceRefInfo(Context context) {
        return "";
    }

    public abstract boolean isPspBacked();

    public abstract boolean isAgreementRequired();

    public abstract boolean isExternal();

    public abstract boolean supportsAgreement();

    public abstract boolean isRecurringAllowed();

    public boolean allowsPaymentAgreement;

    private String jsonString;

    protected PaymentMethod(JSONObject jsonObject) throws JSONException {
        this.paymentName = jsonObject.getString("Name");
        this.jsonString = jsonObject.toString();
        // A missing or JSON-null AllowsPaymentAgreement counts as false. isNull is checked first,
        // so getBoolean runs only on a present, non-null value.
        this.allowsPaymentAgreement = !jsonObject.isNull("AllowsPaymentAgreement") && jsonObject.getBoolean("AllowsPaymentAgreement");

    }

    public static PaymentMethod fromJson(JSONObject jsonObject) throws JSONException {
        switch (jsonObject.getInt("MethodOfPaymentID")) {
            case 1: {
                return new VisaPayment(jsonObject);
            }

            case 2: {
                return new MastercardPayment(jsonObject);
            }
            case 40: {
                return new KolumbusPayment(jsonObject);
            }
            case 66: {
                return new VippsPayment(jsonObject);
            }
            case 67: {
                return new PayPalPayment(jsonObject);
            }
            case 68: {
                return new AfterPayPayment(jsonObject);
            }

            default:
                // Unknown ids give null rather than an exception, so callers must handle null. For
                // example, id 3 returns null.
                return null;
        }
    }

    public static PaymentMethod fromBundle(Bundle bundle) {
        try {
            // Parse errors are caught and give null; a stored object with an unknown id also comes
            // back as null.
            return fromJson(new JSONObject(bundle.getString("jsonString")));
        }

        catch (JSONException ex) { }

        return null;
    }

    @Override
    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("jsonString", jsonString);
        return b;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PaymentMethod)) {
            return false;
        } else {
            PaymentMethod other = (PaymentMethod)obj;
            return this.getMethodId() == other.getMethodId();
        }
    }

    @Override
    public int hashCode() {
        return this.getMethodId();
    }

    public static PaymentMethod findDefault(Collection<PaymentMethod> collaction) {
        // Returns the first method with id 1 in iteration order. If none has id 1, including when
        // the collection is empty, it returns null.
        for (PaymentMethod method : collaction) {
            if (method.getMethodId() == 1) {
                return method;
            }
        }

        return null;
    }
}
