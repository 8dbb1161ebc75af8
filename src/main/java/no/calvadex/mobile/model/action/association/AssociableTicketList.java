/*
 * Holds AssociableTicket entries in an array and TicketWrapper room tickets in a list, stored in a
 * Bundle. The Bundle holds counts under "al" and "tl" plus indexed nested Bundles. getAvailableIds
 * and findById search the array, while filterByIds selects from the room list. The two collections
 * are kept independently and are not cross-checked here.
 */
package no.calvadex.mobile.model.action.association;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.room.TicketWrapper;

public final class AssociableTicketList implements BundleSerializable {

    public AssociableTicket[] tickets;
    public List<TicketWrapper> roomTickets;

    /**
     * Starts with an empty array and list rather than null, so the search methods work at once.
     */
    public AssociableTicketList() {
        this.tickets = new AssociableTicket[0];
        this.roomTickets = new ArrayList<>();
    }

    public AssociableTicketList(Bundle bundle) {
        // A missing "al" reads as 0 and gives an empty array, and the same applies to "tl" below.
        int ticketListSize = bundle.getInt("al");
        this.tickets = new AssociableTicket[ticketListSize];

        int index = 0;
        for (int length = ticketListSize; index < length; ++index) {
            this.tickets[index] = new AssociableTicket(bundle.getBundle("AssociableTicket".concat(String.valueOf(index))));
        }

        int roomTicketListSize = bundle.getInt("tl");

        this.roomTickets = new ArrayList<>();

        for (int roomTicketListIndex = 0; roomTicketListIndex < roomTicketListSize; ++roomTicketListIndex) {
            // The key is TicketWrapper.getClassName() followed by the index, and toBundle must use
            // the same prefix.
            this.roomTickets.add(new TicketWrapper(bundle.getBundle(TicketWrapper.getClassName() + roomTicketListIndex)));
        }
    }

    /**
     * Keeps room tickets, in list order, whose wrapped ticket's order id is contained in
     * ticketIds; an empty collection gives an empty list.
     */
    public final List<TicketWrapper> filterByIds(Collection<Long> ticketIds) {
        List<TicketWrapper> filtered = new ArrayList<>();
        for (TicketWrapper ticket : this.roomTickets) {
            if (ticketIds.contains(ticket.ticket.getOrderId())) {
                filtered.add(ticket);
            }
        }
        return filtered;
    }

    public final List<Long> getAvailableIds() {
        List<Long> returnArray = new ArrayList<>();

        for (AssociableTicket ticket : this.tickets) {
            // Status 0 marks a ticket as available; ids come back in array order and duplicates
            // are kept.
            if (ticket.status == 0) {
                returnArray.add(ticket.ticketId);
            }
        }

        return returnArray;
    }

    /**
     * Linear search that returns the first ticket with the id, or null when none has it.
     */
    public final AssociableTicket findById(final long ticketId) {
        for (AssociableTicket ticket : this.tickets) {
            if (ticket.ticketId == ticketId) {
                return ticket;
            }
        }

        return null;
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("al", this.tickets.length);
        for (int ticketIndex = 0, ticketCount = this.tickets.length; ticketIndex < ticketCount; ticketIndex++) {
            bundle.putBundle("AssociableTicket".concat(String.valueOf(ticketIndex)), this.tickets[ticketIndex].toBundle());
        }
        bundle.putInt("tl", this.roomTickets.size());
        for (int roomTicketIndex = 0, roomTicketCount = this.roomTickets.size(); roomTicketIndex < roomTicketCount; roomTicketIndex++) {
            bundle.putBundle(TicketWrapper.getClassName() + roomTicketIndex, this.roomTickets.get(roomTicketIndex).toBundle());
        }
        return bundle;
    }
}
