/*
 * Holds payment-related flags and ticket type arrays and round-trips them through a Bundle.
 * toBundle writes each field under a short key, and the Bundle constructor reads the same keys
 * back. The two methods must use matching keys; renaming a key on only one side loses that value
 * on restore.
 */
package no.calvadex.mobile.model.payment;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;

public class PaymentOptions implements BundleSerializable {
    public boolean euCustomer = false;
    public boolean acceptsPaymentAgreement = false;
    public boolean invoiceEnabled = false;
    public boolean newPaymentMethodsEnabled = false;
    public int[] lastTicketTypes = null;
    public int[] excludedTypes = null;
    public int[] ticketTypesInApp = null;

    public PaymentOptions(Bundle savedInstanceState) {
        // Absent keys read back as false for the booleans and as null for the arrays, which
        // matches the defaults left by the no-argument constructor.
        euCustomer = savedInstanceState.getBoolean("eu");
        acceptsPaymentAgreement = savedInstanceState.getBoolean("eatpa");
        invoiceEnabled = savedInstanceState.getBoolean("ie");
        lastTicketTypes = savedInstanceState.getIntArray("ltt");
        excludedTypes = savedInstanceState.getIntArray("et");
        ticketTypesInApp = savedInstanceState.getIntArray("etiae");
        newPaymentMethodsEnabled = savedInstanceState.getBoolean("enp");
    }

    public PaymentOptions() {
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putBoolean("eu", euCustomer);
        bundle.putBoolean("eatpa", acceptsPaymentAgreement);
        bundle.putBoolean("ie", invoiceEnabled);
        bundle.putBoolean("enp", newPaymentMethodsEnabled);
        bundle.putIntArray("ltt", lastTicketTypes);
        bundle.putIntArray("et", excludedTypes);
        bundle.putIntArray("etiae", ticketTypesInApp);

        return bundle;
    }

    public static final String CLASS_NAME = PaymentOptions.class.getName();
}
