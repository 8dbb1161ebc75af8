/*
 * Holds the state of one payment flow in an Android Bundle under short keys, so the bundle can be
 * saved and restored as it is. Setters write straight into the bundle and getters read from it,
 * returning an empty string or false when a key is absent. The payment reference is decoded lazily
 * from a nested bundle and kept in a field.
 */
package no.calvadex.mobile.model.payment2;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.PaymentReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PaymentBundle
        implements BundleSerializable {

    public static final Companion Companion = new Companion();

    public final Bundle bundle;
    public PaymentReference paymentReference;
    private static final String PAYMENT_URL = "1";
    private static final String PAYMENT_CONFIRMATION_URL = "2";
    private static final String TICKET_URL = "3";
    private static final String IS_COMPLETED = "4";
    private static final String TOKEN = "5";
    // Note: No serialization for 'paymentReference' attribute

    public static final String TAG = PaymentBundle.class.getName();

    public PaymentBundle() {
        this(new Bundle());
    }

    public PaymentBundle(@NotNull final Bundle bundle) {
        // The given bundle is used directly and not copied, so later setter calls change it in
        // place.
        this.bundle = bundle;
    }

    @Override
    @NotNull
    public Bundle toBundle() {
        // Returns the live bundle rather than a copy, so changes made after this call still show
        // in it.
        return bundle;
    }

    public void setPaymentUrl(@NotNull final String value) {
        bundle.putString(PAYMENT_URL, value);
        // Setting a new payment URL clears the completed flag, so a flow marked complete starts
        // again as not completed.
        bundle.putBoolean(IS_COMPLETED, false);
    }

    @NotNull
    public String getPaymentUrl() {
        return bundle.getString(PAYMENT_URL, "");
    }

    public void setPaymentConfirmationUrl(@NotNull final String value) {
        bundle.putString(PAYMENT_CONFIRMATION_URL, value);
    }

    @NotNull
    public String getPaymentConfirmationUrl() {
        return bundle.getString(PAYMENT_CONFIRMATION_URL, "");
    }

    public void setTicketUrl(@NotNull final String value) {
        bundle.putString(TICKET_URL, value);
    }

    @NotNull
    public String getTicketUrl() {
        return bundle.getString(TICKET_URL, "");
    }

    public void setCompleted() {
        bundle.putBoolean(IS_COMPLETED, true);
    }

    public boolean isCompleted() {
        return bundle.getBoolean(IS_COMPLETED);
    }

    @NotNull
    public String getToken() {
        return bundle.getString(TOKEN, "");
    }

    @Nullable
    public PaymentReference getPaymentReference() {
        if (null == paymentReference) {
            final Bundle referenceBundle = bundle.getBundle("PaymentReference");
            // When there is no nested bundle the field stays null, so the lookup runs again on
            // each call.
            paymentReference = (null == referenceBundle) ? null : new PaymentReference(referenceBundle);
        }
        return paymentReference;
    }

    public static final class Companion
    {
        private Companion() {}
    }
}
