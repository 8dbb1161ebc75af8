/*
 * Receives calls from JavaScript running in a WebView through the two @JavascriptInterface
 * methods. A success message goes to the payment registration fragment, which is reached through a
 * weak reference. An error is only logged, and the tag for every log line is this class's name.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.Unit;

import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

import no.calvadex.mobile.util.Logger;

public final class AfterPayWebInterface {

    /**
     * The reference is weak, so this bridge does not keep the fragment alive, and get() returns
     * null once the fragment has been collected.
     */
    private final WeakReference<InvoicePaymentRegistrationFragment> fragmentRef;
    private static final String tag;
    public static final AfterPayWebInterface.Companion companion = new AfterPayWebInterface.Companion((byte) 0);

    public AfterPayWebInterface(InvoicePaymentRegistrationFragment fragment) {
        super();
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @JavascriptInterface
    public final void onSuccess(String message) {
        Unit result = null;
        if (message != null) {
            InvoicePaymentRegistrationFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                fragment.save(message);
                result = Unit.INSTANCE;
            }

            if (result == null) {
                Logger.logDebug(tag, "Reference to InvoicePaymentRegistrationFragment is gone.");
            }

            // This is set after the inner check so that the warning below fires only when message
            // was null, and not when only the fragment was gone.
            result = Unit.INSTANCE;
        }

        if (result == null) {
            Logger.logWarning(tag, "No nonce sent from AfterPay");
        }

    }

    @JavascriptInterface
    public final void onError(int code, String message) {
        Logger.logDebug(tag, "Got error from AfterPay - code: " + code + " message: " + message);
    }

    static {
        String name = AfterPayWebInterface.class.getName();
        tag = name;
    }

    public static final class Companion {

        private Companion() {}

        public Companion(byte marker) {
            this();
        }
    }
}
