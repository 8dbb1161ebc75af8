/*
 * Applies server error codes to a ticket held in the local store and reads the ticket back after
 * each one. apply builds an AppServerException for a code, with at most one metadata entry, and
 * passes it to TicketService.handleTicketError on a worker thread; stored reads the ticket again
 * by id through getTickets. All steps act in order on the same ticket, so each assertion sees the
 * fields the earlier steps left.
 */
package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.calvadex.mobile.db.query.TicketQuery;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.model.room.Ticket;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.purchase.TicketService;
import stubs.mobileservices.MobileServicesServer;

/**
 * The server's ticket error codes as the app applies them to its stored ticket (one picked up
 * through the app): 941/978 stamp the refresh time, 982 sets the end from DateExpired, 983 and 986
 * mark it cancelled from DateCanceled / DateReconstructed; without that date, or for other codes,
 * nothing is changed.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsErrorCodesTest {
    private static MobileServicesServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServicesTestSupport.startServer();
    }

    @Test
    public void errorCodesUpdateTheStoredTicket() throws Exception {
        // Element 1 of the array pickUpTicket returns carries the picked ticket's bundle under
        // TicketWrapper.bundleKey().
        TicketWrapper picked = new TicketWrapper(TicketsTestSupport.pickUpTicket(server)[1].getBundleExtra(TicketWrapper.bundleKey()));
        int id = picked.ticket.id;
        Context ctx = RuntimeEnvironment.getApplication();

        // Seconds, taken before code 978 so the stamped refresh time must be at or after it.
        long before = System.currentTimeMillis() / 1000;
        assertTrue(apply(ctx, id, 978, null, null));
        assertTrue(stored(ctx, id).getRefreshDate() >= before);
        assertTrue(apply(ctx, id, 941, null, null));

        // The DateExpired value is a count of seconds as a string; it becomes the valid end
        // 1900000000.
        assertTrue(apply(ctx, id, 982, "DateExpired", "1900000000"));
        assertEquals(1900000000L, stored(ctx, id).getValidEnd());

        // 983 without a DateCanceled entry reports false and leaves cancelled at 0.
        assertFalse(apply(ctx, id, 983, null, null));
        assertEquals(0L, stored(ctx, id).getCancelled());
        assertTrue(apply(ctx, id, 983, "DateCanceled", "1800000000"));
        assertEquals(1800000000L, stored(ctx, id).getCancelled());
        // 986 overwrites the cancel time 983 set with its DateReconstructed value.
        assertTrue(apply(ctx, id, 986, "DateReconstructed", "1800000500"));
        assertEquals(1800000500L, stored(ctx, id).getCancelled());

        // 980 is not acted on even with a DateCanceled entry: false, and the value from 986 stays.
        assertFalse(apply(ctx, id, 980, "DateCanceled", "1"));
        assertEquals(1800000500L, stored(ctx, id).getCancelled());
    }

    private static boolean apply(Context ctx, int id, int code, String key, String value) throws Exception {
        AppServerException e = new AppServerException(code, "Order/GetTicket");
        if (key != null) e.metadata.put(key, value);
        // onWorker runs the handler off the main thread and returns its boolean result.
        return onWorker(() -> TicketService.INSTANCE.handleTicketError(ctx, id, e));
    }

    private static Ticket stored(Context ctx, int id) throws Exception {
        TicketQuery q = new TicketQuery();
        q.setTicketIds(Collections.singletonList(id));
        // Element 0 of the result is taken, so an empty result fails with
        // IndexOutOfBoundsException.
        return onWorker(() -> ((TicketWrapper) TicketService.Companion.getTickets(ctx, q, FetchPolicy.WITH_FALLBACK).value.get(0)).ticket);
    }
}
