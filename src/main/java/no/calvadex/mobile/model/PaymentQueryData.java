/*
 * Bundles together a payment reference, a ticket filter query, payment options and a mode for one
 * payment request. It can be passed through a Bundle and rebuilt from it. The reference is
 * optional in both directions, while the query and the options are always written as nested
 * Bundles.
 */
package no.calvadex.mobile.model;

import android.os.Bundle;

import no.calvadex.mobile.db.query.TicketFilter;
import no.calvadex.mobile.model.payment.PaymentOptions;

/**
 * Serializable data for a payment request
 */
public class PaymentQueryData implements BundleSerializable {
    public static final String TAG = PaymentQueryData.class.getName();
    public final PaymentReference paymentReference;
    public final PaymentOptions extra;
    public final TicketFilter paymentQuery;
    /**
     * Mode of this payment.
     */
    public int mode = 2;

    public PaymentQueryData(PaymentReference paymentReference, TicketFilter paymentQuery, PaymentOptions extra) {
        this.paymentReference = paymentReference;
        this.paymentQuery = paymentQuery;
        this.extra = extra;
    }

    public PaymentQueryData(Bundle b) {
        // The reference is optional: it is null when the key is absent, mirroring toBundle, which
        // skips it when null.
        this.paymentReference = b.containsKey("PaymentReference") ? new PaymentReference(b.getBundle("PaymentReference")) : null;
        this.paymentQuery = new TicketFilter(b.getBundle("PaymentQuery"));
        this.mode = b.getInt("m");
        this.extra = new PaymentOptions(b.getBundle(PaymentOptions.CLASS_NAME));
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        if (paymentReference != null) {
            b.putBundle("PaymentReference", paymentReference.toBundle());
        }
        b.putBundle("PaymentQuery", paymentQuery.toBundle());
        b.putInt("m", mode);
        b.putBundle(PaymentOptions.CLASS_NAME, extra.toBundle());
        return b;
    }
}
