package no.calvadex.mobile.model.payment2;

import android.content.Context;
import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.PaymentReference;

import org.jetbrains.annotations.Nullable;

/**
 * A payment method for a purchase, restored from a bundle either as a stored payment reference
 * or as a newly chosen payment method.
 */

public abstract class PaymentMethod implements BundleSerializable {

    /**
     * Deserialize the cached/stored payment method.
     *
     * @param savedState
     *            the payment method state to restore
     * @return the created payment method, or null if the bundle holds neither kind
     */
    @Nullable
    public static PaymentMethod fromBundle(@Nullable final Bundle savedState)
    {
        // The "cn" key marks a stored payment reference and is checked first. "savePayment" marks
        // a newly chosen method. A bundle with neither key yields null.
        return savedState.containsKey("cn")
                ? new PaymentReference(savedState)
                : (savedState.containsKey("savePayment") ? new SavedPaymentMethod(savedState) : null);
    }

    public abstract no.calvadex.mobile.model.payment.PaymentMethod getType();

    public abstract String getDescription(Context context);
}
