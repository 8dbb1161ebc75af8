/*
 * Carries the current and the new ticket URL plus optional session state. toBundle writes them
 * under "tu", "ntu" and, only when session state is set, "se".
 */
package no.calvadex.mobile.model;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import no.calvadex.mobile.error.ExceptionBundle;

public final class TicketChangeRequest implements BundleSerializable {
    public static final TicketChangeRequestCompanion Companion = new TicketChangeRequestCompanion((byte) 0);

    private static final String TAG = TicketChangeRequest.class.getName();

    public String ticketUrl;

    public String newTicketUrl;

    private ExceptionBundle sessionState;

    public TicketChangeRequest(String ticketUrl, String newTicketUrl) {
        // Both URLs are checked for null, so "tu" and "ntu" always get values in toBundle.
        Intrinsics.checkParameterIsNotNull(ticketUrl, "ticketUrl");
        Intrinsics.checkParameterIsNotNull(newTicketUrl, "newTicketUrl");
        this.ticketUrl = ticketUrl;
        this.newTicketUrl = newTicketUrl;
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("tu", ticketUrl);
        bundle.putString("ntu", newTicketUrl);

        if (sessionState != null) {
            // The session state key here is "se", while TicketBundle uses "ser". A reader of
            // either Bundle must use the matching key.
            bundle.putBundle("se", sessionState.toBundle());
        }

        return bundle;
    }

    /**
     * Has no members; the single shared instance holds no state.
     */
    public static final class TicketChangeRequestCompanion {
        private TicketChangeRequestCompanion() {
        }

        public TicketChangeRequestCompanion(byte b) {
            this();
        }
    }
}
