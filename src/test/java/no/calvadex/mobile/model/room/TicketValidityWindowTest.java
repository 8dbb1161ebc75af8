/*
 * Checks how TicketWrapper turns a Ticket's stored validity times, kept in seconds, into status,
 * display validity, expiry, cancellability and expiration time, given a moment in milliseconds.
 * The ticket helper fills every Ticket field with fixed values and varies only the end,
 * cancellation and reconstruction times and the cancel permission; wrap adds empty extras. Runs as
 * plain JUnit without Robolectric.
 */
package no.calvadex.mobile.model.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import no.calvadex.mobile.db.dao.TicketQueries;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ValidStatus;
import no.calvadex.mobile.model.ticket2.ZoneType;

/**
 * The validity windows the ticket view draws from: stored times are seconds, the checks take
 * milliseconds.
 */
public class TicketValidityWindowTest {

    /**
     * Times are epoch seconds; every check multiplies by 1000 to get milliseconds.
     */
    private static final long START = 1_800_000_000L;   // seconds
    private static final long END = START + 3_600L;      // one hour later

    /**
     * Zero for the cancelled or reconstructed time means that event has not happened.
     */
    private static Ticket ticket(long validEnd, long cancelled, long reconstructed, boolean allowCancel) {
        return new Ticket(7, 1234L, 0L, TicketOrderType.MOBILE_TICKET, "Single ticket", 1, 2, 3, false,
                START, validEnd, START - 60, cancelled, reconstructed, START, validEnd, START, validEnd,
                START + 600, START, ZoneType.ZONE_TO_ZONE, "1", "", "2", false, 1, false,
                Collections.<String>emptyList(), Collections.<String>emptyList(), "", "10,00", "Card", "", "",
                null, allowCancel, true, true, null);
    }

    private static TicketWrapper wrap(Ticket ticket) {
        return new TicketWrapper(ticket, null, null, Collections.<TicketProfile>emptyList(),
                TicketQueries.PurchaseGroup.UNDEFINED, false);
    }

    @Test
    public void statusFollowsTheValidityWindowInMilliseconds() {
        TicketWrapper ticket = wrap(ticket(END, 0, 0, true));
        // Both window edges count as valid: one millisecond before the start is PENDING, the exact
        // start and end are VALID, and one past the end is EXPIRED.
        assertEquals(ValidStatus.PENDING, ticket.status(START * 1000 - 1));
        assertEquals(ValidStatus.VALID, ticket.status(START * 1000));
        assertEquals(ValidStatus.VALID, ticket.status(END * 1000));
        assertEquals(ValidStatus.EXPIRED, ticket.status(END * 1000 + 1));
        assertEquals(TicketDisplayStatus.BEFORE_VALID, ticket.validity(START * 1000 - 1));
        assertEquals(TicketDisplayStatus.INVALID, ticket.validity(END * 1000 + 1));
        // isExpired agrees with status at the end edge: END exactly is not yet expired.
        assertTrue(ticket.isExpired(END * 1000 + 1));
        assertFalse(ticket.isExpired(END * 1000));
    }

    @Test
    public void aTicketWithoutAnEndStaysValidAndHasNoExpirationTime() {
        // An end time of 0 means no end: the ticket is still VALID at ten times END in
        // milliseconds.
        TicketWrapper ticket = wrap(ticket(0, 0, 0, true));
        assertEquals(ValidStatus.VALID, ticket.status(END * 1000 * 10));
        assertNull(ticket.getExpirationTime());
        // With an end set, the expiration time is that end converted to milliseconds.
        assertEquals(Long.valueOf(END * 1000), wrap(ticket(END, 0, 0, true)).getExpirationTime());
    }

    @Test
    public void cancelledAndReconstructedWinOverTheWindow() {
        // Cancelled ten seconds after the start and checked at twenty seconds, the ticket reports
        // CANCELLED although still inside its window; a reconstruction time wins the same way.
        assertEquals(ValidStatus.CANCELLED, wrap(ticket(END, START + 10, 0, true)).status(START * 1000 + 20_000));
        assertEquals(ValidStatus.RECONSTRUCTED, wrap(ticket(END, 0, START + 10, true)).status(START * 1000 + 20_000));
    }

    @Test
    public void onlyAPendingTicketThatAllowsItCanBeCancelled() {
        // Cancellation is allowed strictly before the start and only when the ticket permits it.
        assertTrue(wrap(ticket(END, 0, 0, true)).isCancellable(START * 1000 - 1));
        assertFalse(wrap(ticket(END, 0, 0, true)).isCancellable(START * 1000));
        assertFalse(wrap(ticket(END, 0, 0, false)).isCancellable(START * 1000 - 1));
    }

    @Test
    public void theRedrawTimesAreTheTicketsOwnChangeTimes() {
        Ticket ticket = ticket(END, 0, 0, true);
        assertEquals(START, ticket.getValidFrom());
        assertEquals(END, ticket.getValidTo());
        assertEquals(START, ticket.getAccessGivenAt());
        assertEquals(END, ticket.getUsedEndAt());
        assertEquals(START + 600, ticket.getBoardingEndAt());
        // getValidStartMs is the stored start in seconds times 1000.
        assertEquals(START * 1000, wrap(ticket).getValidStartMs());
    }
}
