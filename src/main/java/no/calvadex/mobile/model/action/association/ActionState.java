/*
 * Holds an optional TicketWrapper state and an optional AssociableTicket association for Bundle
 * storage. Either may be null: toBundle omits null fields, and the Bundle constructor restores
 * null when a key is absent.
 */
package no.calvadex.mobile.model.action.association;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.room.TicketWrapper;

public final class ActionState implements BundleSerializable {

    /**
     * Public mutable fields that callers set directly after using the empty constructor.
     */
    public TicketWrapper state;
    public AssociableTicket association;

    public ActionState() {
    }

    public ActionState(Bundle bundle) {
        this.state = bundle.containsKey("stte") ? new TicketWrapper(bundle.getBundle("stte")) : null;
        this.association = bundle.containsKey("atk") ? new AssociableTicket(bundle.getBundle("atk")) : null;
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (this.association != null) {
            bundle.putBundle("atk", this.association.toBundle());
        }
        if (this.state != null) {
            bundle.putBundle("stte", this.state.toBundle());
        }
        return bundle;
    }
}
