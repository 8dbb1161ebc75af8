/*
 * Lets an exception travel inside Android Bundle arguments together with two optional bundles.
 * toBundle writes them under the keys exception, retryMessage and extraInfo, and the Bundle
 * constructor reads the same keys back, so those keys must stay in sync on both sides.
 */
package no.calvadex.mobile.error;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;

/**
 * An exception bundle, used for serialization to Bundle parameters.
 */
public final class ExceptionBundle implements BundleSerializable {
    private final Bundle extraInfo;
    private final Bundle retryMessage;
    public final Exception exception;

    /**
     * Both bundles stay null, so toBundle stores null entries under their keys.
     */
    public ExceptionBundle(Exception exception) {
        this.exception = exception;
        retryMessage = null;
        extraInfo = null;
    }

    public ExceptionBundle(Bundle bundle) {
        this.exception = (Exception) bundle.getSerializable("exception");
        this.retryMessage = bundle.containsKey("retryMessage") ? bundle.getBundle("retryMessage") : null;
        this.extraInfo = bundle.getBundle("extraInfo");
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("exception", this.exception);
        bundle.putBundle("retryMessage", this.retryMessage);
        bundle.putBundle("extraInfo", this.extraInfo);
        return bundle;
    }
}
