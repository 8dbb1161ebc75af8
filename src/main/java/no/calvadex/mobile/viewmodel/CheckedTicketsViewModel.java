/*
 * Keeps the list of checked tickets plus the checkedOut and seeded flags in a ViewModel, so they
 * survive configuration changes. The public no-arg constructor, which the default factory needs,
 * chains to a new empty ArrayList, and both flags start false.
 */
package no.calvadex.mobile.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.model.room.TicketWrapper;

public final class CheckedTicketsViewModel extends ViewModel {

    /**
     * The reference is final; callers add and remove tickets in place.
     */
    public final List<TicketWrapper> checkedTickets;

    public boolean checkedOut;

    /** Set once the contact form's tickets have been picked into this model. */
    public boolean seeded;

    private CheckedTicketsViewModel(byte marker) {
        this(new ArrayList<TicketWrapper>());
    }

    private CheckedTicketsViewModel(final List<TicketWrapper> checkedTickets) {
        this.checkedTickets = checkedTickets;
        checkedOut = false;
    }

    public CheckedTicketsViewModel() {
        this((byte) 0);
    }
}
