/*
 * Enumerates six validity states of a ticket, each with an SQL WHERE fragment, a title string and
 * the TicketDisplayStatus it displays as. fromTicket derives a state from a TicketWrapper and a
 * time in milliseconds by testing two flags first and then comparing the time with creation and
 * expiry.
 */
package no.calvadex.mobile.model.ticket2;

import kotlin.jvm.internal.Intrinsics;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.room.TicketWrapper;

public enum ValidStatus {
    CANCELLED(" cancelled!=0 ", R.string.cancelled, TicketDisplayStatus.INVALID),
    RECONSTRUCTED(" reconstructed!=0 ", R.string.reconstructed, TicketDisplayStatus.INVALID),
    PENDING(" (valid_start > strftime('%s', 'now') AND cancelled=0 AND reconstructed=0) ", R.string.pre_valid_headline_pending, TicketDisplayStatus.BEFORE_VALID),
    VALID(" (valid_start <= strftime('%s', 'now') AND (valid_end >= strftime('%s', 'now') OR valid_end=0) AND cancelled=0 AND reconstructed=0) ", R.string.ticket_headline_valid, TicketDisplayStatus.VALID),
    EXPIRED(" (valid_end < strftime('%s', 'now') AND valid_end!=0 AND cancelled=0 AND reconstructed=0) ", R.string.ticket_headline_invalid, TicketDisplayStatus.INVALID),
    /**
     * fromTicket never returns this constant.
     */
    NOT_ACIVATED("", R.string.not_activated, TicketDisplayStatus.NOT_ACTIVATED);

    public final String sqlCondition;

    public final int titleRes;

    public final TicketDisplayStatus ticketStatus;

    public static final ValidStatusFactory Companion = new ValidStatusFactory();

    private ValidStatus(String sqlCondition, int title, TicketDisplayStatus status) {
        this.sqlCondition = sqlCondition;
        titleRes = title;
        ticketStatus = status;
    }

    public static final class ValidStatusFactory {

        private ValidStatusFactory() {}

        public static ValidStatus fromTicket(TicketWrapper ticket, long now) {
            Intrinsics.checkNotNullParameter(ticket, "t");

            // The first true test wins, so a ticket for which hasActivation() is true gives
            // CANCELLED whatever its times are.
            if (ticket.hasActivation()) {
                return CANCELLED;
            } else if (ticket.hasDeactivation()) {
                return RECONSTRUCTED;
            } else if (ticket.getCreatedMs() > now) {
                // For example, a ticket created at 6000 and checked at now 5000 is pending.
                return PENDING;
            } else if (ticket.getCreatedMs() <= now && (ticket.getExpiryMs() >= now || ticket.getExpiryMs() == 0L)) {
                // When this is reached, created is already at or before now, so the expiry alone
                // decides. With created 1000 and now 5000, an expiry of 0 or 5000 gives VALID.
                return VALID;
            } else {
                // For example, created 1000, expiry 2000 and now 5000 gives EXPIRED.
                return EXPIRED;
            }
        }

    }

}
