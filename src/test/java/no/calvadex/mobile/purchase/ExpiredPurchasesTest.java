/*
 * Checks PurchaseSync.deleteAllExpired against a fresh database holding five tickets and three
 * pickup codes. setUp clears the cached database instance and handles so each test opens its own.
 * The test inserts rows on the worker thread, starts the deletion with a LocalRequest callback,
 * then idles the main looper until the callback reports, and finally reads the remaining order ids
 * from each table.
 */
package no.calvadex.mobile.purchase;

import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.data.callback.LocalRequest;
import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.room.PickupCode;
import no.calvadex.mobile.model.room.Ticket;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;
import no.calvadex.mobile.util.FakeAndroidKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;

/**
 * Deleting expired purchases: invalid tickets (ended, cancelled or replaced) go with their data and
 * profiles unless a live ticket is associated with their order; used or cancelled pickup codes go.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiredPurchasesTest {
    /**
     * Epoch seconds, to match the second-based time fields of tickets and pickup codes.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private static final long HOUR = 3600;
    private Context context;

    @Before
    public void setUp() {
        // Installed before the database is opened.
        FakeAndroidKeyStore.install();
        // Closing the cached instance and clearing it with both handles forces the next access to
        // open a new database.
        AppDatabase db = AppDatabase.getInstance();
        if (db != null) db.close();
        AppDatabase.setInstance(null);
        AppDatabase.setReadableDatabase(null);
        AppDatabase.setWritableDatabase(null);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Only the order id, associated order id, window and cancellation time vary; other fields are
     * fixed.
     */
    private static Ticket ticket(long orderId, long associatedOrderId, long validStart, long validEnd, long cancelled) {
        return new Ticket(0, orderId, associatedOrderId, TicketOrderType.MOBILE_TICKET, "Single ticket " + orderId,
                31, 1, 1, false, validStart, validEnd, validStart - HOUR, cancelled, 0L,
                validStart, validEnd, validStart, validEnd, validStart + 24 * HOUR, validStart,
                ZoneType.ZONE_TO_ZONE, "1", "", "2", true, 2, false,
                Arrays.asList("1", "2"), Collections.<String>emptyList(), "1-2",
                "kr 62,00", "Visa 1234", "", "Kari Nordmann", null, true, false, true, null);
    }

    /**
     * Zero for the pickup or cancellation time means the code is unused or still active.
     */
    private static PickupCode pickupCode(long orderId, long pickedUp, long cancelled) {
        return new PickupCode(0, "CODE" + orderId, pickedUp, "https://example.invalid/p/" + orderId, orderId,
                TicketOrderType.PRE_PURCHASE, "Gift ticket " + orderId, 31, 1, 1, false, NOW - HOUR, cancelled,
                ZoneType.ZONE_TO_ZONE, "1", "", "2", true, 2, false, Arrays.asList("1", "2"), "1-2",
                "kr 62,00", "Visa 1234");
    }

    /**
     * Reads on the worker like the inserts; ORDER BY makes the list comparable to a fixed expected
     * list.
     */
    private List<Long> orderIds(String table) throws Exception {
        return onWorker(() -> {
            List<Long> ids = new ArrayList<>();
            try (Cursor c = AppDatabase.Companion.getWritableDatabase(context).query("SELECT order_id FROM " + table + " ORDER BY order_id")) {
                while (c.moveToNext()) ids.add(c.getLong(0));
            }
            return ids;
        });
    }

    @Test
    public void expiredPurchasesAreDeletedButAssociatedOrdersOfLiveTicketsStay() throws Exception {
        onWorker(() -> {
            AppDatabase db = AppDatabase.Companion.getInstance(context, null);
            // Ticket 2 is live and points at order 3, which must keep the ended ticket 3.
            db.productDao().insertTicket(ticket(1, 0, NOW - 3 * HOUR, NOW - 2 * HOUR, 0));   // ended
            db.productDao().insertTicket(ticket(2, 3, NOW - HOUR, NOW + HOUR, 0));           // valid, associated with order 3
            db.productDao().insertTicket(ticket(3, 0, NOW - 3 * HOUR, NOW - 2 * HOUR, 0));   // ended, but order 3 is needed
            db.productDao().insertTicket(ticket(4, 0, NOW + HOUR, NOW + 2 * HOUR, NOW));     // cancelled
            db.productDao().insertTicket(ticket(5, 0, NOW + HOUR, NOW + 2 * HOUR, 0));       // not yet valid
            db.ticketDao().insert(pickupCode(10, 0, 0));                                      // unused
            db.ticketDao().insert(pickupCode(11, NOW, 0));                                    // picked up
            db.ticketDao().insert(pickupCode(12, 0, NOW));                                    // cancelled
            return null;
        });

        // Single-element arrays let the anonymous callback store results in locals it can only
        // capture as final.
        final Object[] result = new Object[1];
        final AppException[] error = new AppException[1];
        PurchaseSync.deleteAllExpired(new LocalRequest<Unit>(context) {
            @Override
            public void onError(AppException e) {
                error[0] = e;
            }

            @Override
            public void onData(Unit data) {
                result[0] = "done";
            }
        });
        // Deletion runs off the test thread; idling the main looper runs callbacks posted there,
        // and 200 rounds of 25 ms cap the wait at about five seconds.
        for (int i = 0; i < 200 && result[0] == null && error[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertNull(error[0]);
        assertEquals("done", result[0]);
        // Ended ticket 1 and cancelled ticket 4 are gone; 3 stays for live ticket 2, and
        // not-yet-valid 5 stays.
        assertEquals(Arrays.asList(2L, 3L, 5L), orderIds("tickets"));
        // Picked-up code 11 and cancelled code 12 are removed; unused code 10 remains.
        assertEquals(Collections.singletonList(10L), orderIds("pickup_codes"));
    }
}
