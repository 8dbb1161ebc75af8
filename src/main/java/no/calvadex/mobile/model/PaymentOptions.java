package no.calvadex.mobile.model;

import android.os.Bundle;

/**
 * Additional data for a payment
 */
public final class PaymentOptions implements BundleSerializable {
    /**
     * Status for the resulting purchase
     */
    public String status;

    public boolean persistOnDevice;

    public PaymentOptions() {
    }

    /**
     * Missing keys leave status null and persistOnDevice false.
     */
    public PaymentOptions(Bundle b) {
        this.status = b.getString("st");
        this.persistOnDevice = b.getBoolean("pod");
    }

    /** Whether the registration is kept on this device (read as doPersistOnDevice). */
    public boolean getDoPersistOnDevice() {
        return persistOnDevice;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("st", status);
        bundle.putBoolean("pod", persistOnDevice);
        return bundle;
    }
}
