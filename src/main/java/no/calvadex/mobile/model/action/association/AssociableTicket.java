/*
 * Immutable record of a ticket's status, id, codes and quantity, stored in a Bundle under the keys
 * "1" to "4". The id is stored under "1", the codes under "2", the status under "3" and the
 * quantity under "4". Both constructors and toBundle must keep that mapping.
 */
package no.calvadex.mobile.model.action.association;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;

public final class AssociableTicket implements BundleSerializable {

    public final int status;
    public final long ticketId;
    public final String[] codes;
    public final int quantity;

    /**
     * Each instance holds fixed key strings, and both constructors must assign the same values or
     * a round trip loses data.
     */
    private final String keyOne;
    private final String keyTwo;
    private final String keyThree;
    private final String keyFour;

    public AssociableTicket(int ticketState, long ticketId, String[] codes, int quantity) {
        this.status = ticketState;
        this.ticketId = ticketId;
        // The array reference is stored as given, so later changes to the caller's array show
        // through this object.
        this.codes = codes;
        this.quantity = quantity;
        this.keyOne = "1";
        this.keyTwo = "2";
        this.keyThree = "3";
        this.keyFour = "4";
    }

    public AssociableTicket(Bundle bundle) {
        this.keyOne = "1";
        this.keyTwo = "2";
        this.keyThree = "3";
        this.keyFour = "4";
        this.ticketId = bundle.getLong(this.keyOne);
        this.status = bundle.getInt(this.keyThree);
        this.codes = bundle.getStringArray(this.keyTwo);
        this.quantity = bundle.getInt(this.keyFour);
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong(this.keyOne, this.ticketId);
        bundle.putInt(this.keyThree, this.status);
        bundle.putStringArray(this.keyTwo, this.codes);
        bundle.putInt(this.keyFour, this.quantity);
        return bundle;
    }
}
