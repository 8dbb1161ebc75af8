/*
 * Shared set-up for the database tests: a start and reset pair, a worker runner and row builders.
 * start installs the fake key store and drops any AppDatabase left open before returning the
 * application context. reset closes the instance and clears its static handles, so each test opens
 * its own database. ticket and pickupCode fix every constructor argument except the order and time
 * fields, and column reads the first column of a query as strings.
 */
package no.calvadex.mobile.db;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.model.room.PickupCode;
import no.calvadex.mobile.model.room.Ticket;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;
import no.calvadex.mobile.util.FakeAndroidKeyStore;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up for the database tests: the app database refuses the main thread, so test bodies
 * run on a worker; the static handles of AppDatabase are dropped between tests.
 */
final class DbTestSupport {
    /**
     * Current time in whole seconds, taken once when the class loads; tests build windows as
     * offsets such as NOW - HOUR.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    static final long HOUR = 3600;

    private DbTestSupport() {
    }

    static Context start() {
        FakeAndroidKeyStore.install();
        reset();
        return RuntimeEnvironment.getApplication();
    }

    static void reset() {
        // The instance is closed before the handles are cleared, so a database opened by the
        // previous test does not stay open while the next one starts.
        AppDatabase db = AppDatabase.getInstance();
        if (db != null) {
            db.close();
        }
        AppDatabase.setInstance(null);
        AppDatabase.setReadableDatabase(null);
        AppDatabase.setWritableDatabase(null);
    }

    interface Body {
        void run() throws Exception;
    }

    /**
     * Adapts a void body to ServicesTestSupport.onWorker by returning null; Body.run declares
     * Exception, so bodies may throw checked exceptions.
     */
    static void onWorker(Body body) throws Exception {
        no.calvadex.mobile.favorites.ServicesTestSupport.onWorker(() -> {
            body.run();
            return null;
        });
    }

    /** A ticket row with the given order and validity window (seconds); the rest is fixed. */
    static Ticket ticket(long orderId, long associatedOrderId, long validStart, long validEnd, long purchased, long cancelled) {
        // Row id 0 so that the write assigns one. The QR and animation windows copy the validity
        // window, the latest start date is validStart plus 24 hours, and the refresh date equals
        // purchased. The null after the owner name is the birth date, which tests read back as
        // null.
        return new Ticket(0, orderId, associatedOrderId, TicketOrderType.MOBILE_TICKET, "Single ticket " + orderId,
                31, 5701, 1, false, validStart, validEnd, purchased, cancelled, 0L,
                validStart, validEnd, validStart, validEnd, validStart + 24 * HOUR, purchased,
                ZoneType.ZONE_TO_ZONE, "Drammen", "", "Lier", true, 2, false,
                Arrays.asList("Drammen", "Lier"), Collections.<String>emptyList(), "Drammen-Lier",
                "kr 62,00", "Visa 1234", "", "Kari Nordmann", null, true, false, true, null);
    }

    static PickupCode pickupCode(long orderId, String code, long purchased, long pickedUp, long cancelled) {
        // Row id 0 and order type PRE_PURCHASE; the URL and name are built from the code and the
        // order id.
        return new PickupCode(0, code, pickedUp, "https://example.invalid/p/" + code, orderId, TicketOrderType.PRE_PURCHASE,
                "Gift ticket " + orderId, 31, 5701, 1, false, purchased, cancelled, ZoneType.ZONE_TO_ZONE,
                "Drammen", "", "Lier", true, 2, false, Arrays.asList("Drammen", "Lier"), "Drammen-Lier",
                "kr 62,00", "Visa 1234");
    }

    /**
     * Each row's first column is read with getString, so numbers come back as text (11 becomes
     * "11"). No rows gives an empty list, and try-with-resources closes the cursor.
     */
    static List<String> column(SupportSQLiteDatabase db, String sql, Object... args) {
        List<String> values = new java.util.ArrayList<>();
        try (android.database.Cursor c = db.query(sql, args)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }
}
