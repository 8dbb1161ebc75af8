/*
 * Carries a ticket URL and optional session state. toBundle writes them to a Bundle under "tu"
 * and, only when session state is set, "ser".
 */
package no.calvadex.mobile.model;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import no.calvadex.mobile.error.ExceptionBundle;

public final class TicketBundle implements BundleSerializable {
    public static final TicketBundleCompanion Companion = new TicketBundleCompanion((byte) 0);

    private static final String TAG = TicketBundle.class.getName();

    public String ticketUrl;

    private ExceptionBundle sessionState;

    public TicketBundle(String ticketUrl) {
        // The URL must be non-null, so "tu" always gets a value in toBundle.
        Intrinsics.checkParameterIsNotNull(ticketUrl, "ticketUrl");
        this.ticketUrl = ticketUrl;
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("tu", ticketUrl);

        // Session state is nested as its own Bundle and left out when null.
        if (sessionState != null) {
            bundle.putBundle("ser", sessionState.toBundle());
        }

        return bundle;
    }

    /**
     * Has no members; the single shared instance holds no state.
     */
    public static final class TicketBundleCompanion {
        private TicketBundleCompanion() {
        }

        public TicketBundleCompanion(byte b) {
            this();
        }
    }
}
