package no.calvadex.mobile.model.notification;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.base.TicketNotificationPrefs;
import no.calvadex.mobile.cloudbackup.TicketNotificationPreferences;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.purchase.PurchaseList;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.util.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tickets for one notification, with an optional focused ticket. Statuses are judged at a fixed
 * time.
 */
public final class TicketNotificationSource {
    /** Specific ticket for the notification */
    @Nullable public final TicketWrapper ticket;
    /** True if the notification has changed since last refresh */
    public final boolean changed;
    /** True if there are tickets to show */
    public boolean hasTickets() { return !this.tickets.isEmpty(); }

    public final long timeMillis;
    public final Context context;
    private final List<TicketWrapper> tickets;
    private final boolean sticky;

    /**
     * Count the number of items in the list with the specified status
     * @param status to count tickets for
     * @return number of tickets with the specified status
     */
    public int countByType(final TicketDisplayStatus status) {
        int count = 0;
        for (final TicketWrapper ticket : this.tickets) {
            // Status uses the stored timeMillis, not the clock, so counts and lookups from one
            // source agree.
            if (ticket.getDisplayStatus(timeMillis) == status)
                ++count;
        }
        return count;
    }

    /**
     * Find the first ticket with specified status
     * @param status type to find
     * @return first ticket with specified status, otherwise null
     */
    public TicketWrapper findByType(final TicketDisplayStatus status) {
        for (final TicketWrapper ticket : this.tickets) {
            if (ticket.getDisplayStatus(timeMillis) == status)
                return ticket;
        }
        return null;
    }

    /**
     * Construct a notification source that be used to generate the ticket
     *
     * @param context context for data to display
     * @param inputTickets list of tickets to select from
     * @param newTicketIdReqNot ticket id received, do not alarm if null
     * @param timeMillis current device time
     */
    @SuppressWarnings("WeakerAccess")
    public TicketNotificationSource(final Context context, @NotNull final List<TicketWrapper> inputTickets, @Nullable final Integer newTicketIdReqNot, final long timeMillis) {
        // A new id overrides the saved one. changed is true only when a new id is given and
        // differs from the saved id, so a null new id never raises an alarm.
        final Integer oldTicketIdReqNot = TicketNotificationPrefs.getTicketIdReqNot(context);
        final Integer ticketId = (newTicketIdReqNot != null) ? newTicketIdReqNot : oldTicketIdReqNot;
        this.changed = ((newTicketIdReqNot != null) &&  !newTicketIdReqNot.equals(oldTicketIdReqNot));
        this.sticky = TicketNotificationPreferences.isStickyTicketNotification(context);
        this.timeMillis = timeMillis;
        this.context = context;
        this.tickets = new ArrayList<>();
        // Input tickets are kept only when sticky. Otherwise the list holds at most the focused
        // ticket, and hasTickets reflects only that.
        if (this.sticky) {
            this.tickets.addAll(inputTickets);
        }

        TicketWrapper firstTicket = null;
        if (ticketId != null) {
            PurchaseQuery purchaseQuery = new PurchaseQuery();
            purchaseQuery.setStatuses(Collections.singletonList(ticketId));
            final List<TicketWrapper> purchasedTickets = new ArrayList<>();
            final List<PurchaseWrapper> purchaseLst = PurchaseList.Companion.loadPurchases(context, purchaseQuery, CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE);
            for (final PurchaseWrapper p : purchaseLst)
                if (p instanceof TicketWrapper)
                    purchasedTickets.add((TicketWrapper) p);
            // Only TicketWrapper purchases count. The first one becomes the focused ticket, and an
            // empty result leaves it null.
            firstTicket = purchasedTickets.size() > 0 ? purchasedTickets.get(0) : null;
        }

        this.ticket = firstTicket;
        // Skips adding when already present, so countByType does not count the focused ticket
        // twice.
        if (this.ticket != null && !this.tickets.contains(this.ticket)) {
            this.tickets.add(this.ticket);
        }

        Logger.logInfo("TNS", "Created TicketNotificationSource. Using ID " + ticketId + " from new ID " + newTicketIdReqNot + " and saved ID " + oldTicketIdReqNot + ". " +
                "Alarm " + this.changed + ". Notify ticket " + this.ticket + ". Sticky " + this.sticky);
    }
}
