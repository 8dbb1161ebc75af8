/*
 * Tests the ticket and pickup code stores on a real database. Tickets are written through
 * TicketDao with an encrypted payload and profiles, read back, queried by display status and order
 * id, and checked for validity across associated orders. Purchases are then listed through the
 * purchase DAO, including its paged source. writeTicket builds the same objects a write needs and
 * returns the sequence the write assigns, which later queries and deletes use as the row id.
 * Ticket times are in seconds around NOW, while hasValidTicket and allExpired take milliseconds.
 */
package no.calvadex.mobile.db;

import static no.calvadex.mobile.db.DbTestSupport.HOUR;
import static no.calvadex.mobile.db.DbTestSupport.NOW;
import static no.calvadex.mobile.db.DbTestSupport.column;
import static no.calvadex.mobile.db.DbTestSupport.onWorker;
import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static no.calvadex.mobile.db.DbTestSupport.pickupCode;
import static no.calvadex.mobile.db.DbTestSupport.ticket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.room.paging.LimitOffsetDataSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.db.dao.TicketQueries;
import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.db.query.TicketQuery;
import no.calvadex.mobile.model.room.EncryptedTicket;
import no.calvadex.mobile.model.room.PickupCodeProfile;
import no.calvadex.mobile.model.room.Purchase;
import no.calvadex.mobile.model.room.Ticket;
import no.calvadex.mobile.model.room.TicketProfile;
import no.calvadex.mobile.model.room.TicketView;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.util.AesCipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tickets and pickup codes through the app's DAOs against a real (Robolectric) SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class TicketStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = DbTestSupport.start();
    }

    @After
    public void tearDown() {
        DbTestSupport.reset();
    }

    /** Writes a ticket as the sync does: plain columns in tickets, the payload encrypted in tickets_data. */
    private int writeTicket(Ticket ticket, String qr, String animation, TicketProfile... profiles) {
        // The QR and animation are encrypted before they reach the entity. The sequence starts at
        // 0, is set by the write, and is then returned.
        EncryptedTicket secure = new EncryptedTicket(0, 1, null, AesCipher.Companion.encrypt(qr), AesCipher.Companion.encrypt(animation));
        secure.ticket = ticket;
        secure.refreshTicketUrl = "https://example.invalid/refresh/" + ticket.getOrderId();
        // The profiles go into a mutable list with ticket id 0; the first test shows the write
        // tying them to the new row.
        TicketWrapper wrapper = new TicketWrapper(ticket, null, null, new ArrayList<>(Arrays.asList(profiles)), PurchaseGroup.UNDEFINED, false);
        no.calvadex.mobile.db.dao.TicketDao.Companion.writeTicket(context, new TicketView(secure, wrapper));
        return secure.sequence;
    }

    @Test
    public void ticketIsStoredEncryptedAndReadBack() throws Exception {
        onWorker(() -> {
            // Valid from an hour ago to an hour ahead, with profiles 1 and 3.
            int id = writeTicket(ticket(1001, 0, NOW - HOUR, NOW + HOUR, NOW - 2 * HOUR, 0), "QR-1001", "ANIM-1001",
                    new TicketProfile(0, 0, 1, 2, 31), new TicketProfile(0, 0, 3, 1, 32));
            assertTrue(id > 0);

            SupportSQLiteDatabase db = AppDatabase.Companion.getReadableDatabase(context);
            // The data column must not show the owner name, so the ticket payload is kept
            // encrypted.
            String data = column(db, "SELECT data FROM tickets_data WHERE _id = ?", id).get(0);
            assertFalse(data.contains("Kari Nordmann"));
            assertEquals(Arrays.asList("1", "3"), column(db, "SELECT profile_id FROM ticket_profiles WHERE ticket_id = ? ORDER BY profile_id", id));

            TicketQuery query = new TicketQuery();
            query.orderIds = Collections.singleton(1001L);
            List<EncryptedTicket> stored = no.calvadex.mobile.db.dao.TicketDao.Companion.queryTickets(context, query);
            assertEquals(1, stored.size());
            EncryptedTicket secure = stored.get(0);
            // loadTicket restores the ticket from the payload, and its id equals the sequence
            // returned by writeTicket.
            Ticket back = secure.loadTicket(context);
            assertEquals(id, back.id);
            assertEquals(1001L, back.getOrderId());
            assertEquals(NOW + HOUR, back.getValidEnd());
            assertEquals("Kari Nordmann", back.getOwnerName());
            assertEquals(Arrays.asList("Drammen", "Lier"), back.getZones());
            // Null because DbTestSupport.ticket passes null for the birth date.
            assertNull(back.getBirthDate());
            assertEquals("https://example.invalid/refresh/1001", secure.getRefreshTicketUrl());
            // The entity still holds the QR and animation encrypted; they decrypt to the original
            // text.
            assertEquals("QR-1001", AesCipher.Companion.decrypt(secure.getEncryptedQr()));
            assertEquals("ANIM-1001", AesCipher.Companion.decrypt(secure.getEncryptedAnimation()));
        });
    }

    @Test
    public void rewritingATicketKeepsOneRowAndReplacesItsProfiles() throws Exception {
        onWorker(() -> {
            Ticket first = ticket(1002, 0, NOW - HOUR, NOW + HOUR, NOW - HOUR, 0);
            int id = writeTicket(first, "QR", "ANIM", new TicketProfile(0, 0, 1, 1, 31), new TicketProfile(0, 0, 2, 1, 31));
            Ticket again = ticket(1002, 0, NOW - HOUR, NOW + 5 * HOUR, NOW - HOUR, 0);
            // Reusing the first write's id for the ticket and the sequence makes the write update
            // that row. The new end is five hours ahead.
            again.id = id;
            // Empty QR and animation strings; only the ticket columns and profiles are checked
            // afterwards.
            EncryptedTicket secure = new EncryptedTicket(id, 1, null, "", "");
            secure.ticket = again;
            secure.refreshTicketUrl = "";
            TicketWrapper wrapper = new TicketWrapper(again, null, null,
                    new ArrayList<>(Collections.singletonList(new TicketProfile(0, id, 4, 3, 31))), PurchaseGroup.UNDEFINED, false);
            no.calvadex.mobile.db.dao.TicketDao.Companion.writeTicket(context, new TicketView(secure, wrapper));

            SupportSQLiteDatabase db = AppDatabase.Companion.getReadableDatabase(context);
            assertEquals(Collections.singletonList(String.valueOf(NOW + 5 * HOUR)), column(db, "SELECT valid_end FROM tickets WHERE order_id = 1002"));
            // Only profile 4 remains, so the write replaced the old profiles rather than adding to
            // them.
            assertEquals(Collections.singletonList("4"), column(db, "SELECT profile_id FROM ticket_profiles WHERE ticket_id = ?", id));

            // Deleting by the id also removes the tickets_data row and the profiles.
            AppDatabase.Companion.getDatabaseWithDefaults(context).productDao().deleteTicketsAndRelated(new int[] {id});
            assertTrue(column(db, "SELECT _id FROM tickets_data").isEmpty());
            assertTrue(column(db, "SELECT _id FROM ticket_profiles").isEmpty());
        });
    }

    @Test
    public void oldQrCodesAreClearedWhenANewTicketIsWritten() throws Exception {
        onWorker(() -> {
            // 1003 ended 48 hours ago, 1004 ended one hour ago, and 1005 is current.
            int old = writeTicket(ticket(1003, 0, NOW - 72 * HOUR, NOW - 48 * HOUR, NOW - 72 * HOUR, 0), "OLD-QR", "OLD-ANIM");
            int recent = writeTicket(ticket(1004, 0, NOW - 2 * HOUR, NOW - HOUR, NOW - 2 * HOUR, 0), "NEW-QR", "NEW-ANIM");
            writeTicket(ticket(1005, 0, NOW, NOW + HOUR, NOW, 0), "QR", "ANIM");

            SupportSQLiteDatabase db = AppDatabase.Companion.getReadableDatabase(context);
            // After the later writes the old ticket's QR and animation are blanked to empty
            // strings, while 1004's QR still decrypts.
            assertEquals("", column(db, "SELECT qr_code FROM tickets_data WHERE _id = ?", old).get(0));
            assertEquals("", column(db, "SELECT animation FROM tickets_data WHERE _id = ?", old).get(0));
            assertEquals("NEW-QR", AesCipher.Companion.decrypt(column(db, "SELECT qr_code FROM tickets_data WHERE _id = ?", recent).get(0)));
        });
    }

    @Test
    public void ticketQueryFiltersByDisplayStatusAndOrder() throws Exception {
        onWorker(() -> {
            // 2001 is valid now and 2002 starts in an hour. 2003 ended two hours ago, 2004 is
            // inside its window but was cancelled ten seconds ago, and 2005 has valid_end 0.
            writeTicket(ticket(2001, 0, NOW - HOUR, NOW + HOUR, NOW - HOUR, 0), "Q", "A");
            writeTicket(ticket(2002, 0, NOW + HOUR, NOW + 2 * HOUR, NOW - HOUR, 0), "Q", "A");
            writeTicket(ticket(2003, 0, NOW - 3 * HOUR, NOW - 2 * HOUR, NOW - 3 * HOUR, 0), "Q", "A");
            writeTicket(ticket(2004, 0, NOW - HOUR, NOW + HOUR, NOW - HOUR, NOW - 10), "Q", "A");
            writeTicket(ticket(2005, 0, NOW - HOUR, 0, NOW - HOUR, 0), "Q", "A");

            // 2005 counts as VALID, so an end of 0 is not read as expired; the cancel puts 2004
            // among the INVALID.
            assertEquals(Arrays.asList(2001L, 2005L), orderIds(TicketDisplayStatus.VALID));
            assertEquals(Collections.singletonList(2002L), orderIds(TicketDisplayStatus.BEFORE_VALID));
            assertEquals(Arrays.asList(2003L, 2004L), orderIds(TicketDisplayStatus.INVALID));
            // Several statuses return the union of their tickets.
            assertEquals(Arrays.asList(2001L, 2002L, 2005L), orderIds(TicketDisplayStatus.VALID, TicketDisplayStatus.BEFORE_VALID));

            TicketQuery byOrder = new TicketQuery();
            byOrder.orderIds = Arrays.asList(2002L, 2003L);
            byOrder.filters = new TicketDisplayStatus[] {TicketDisplayStatus.INVALID};
            // Order ids and status filters combine: of 2002 and 2003, only the ended 2003 is
            // INVALID.
            List<EncryptedTicket> found = no.calvadex.mobile.db.dao.TicketDao.Companion.queryTickets(context, byOrder);
            assertEquals(1, found.size());
            assertEquals(2003L, found.get(0).loadTicket(context).getOrderId());
        });
    }

    /**
     * Sorts the order ids so the assertions do not depend on query order.
     */
    private List<Long> orderIds(TicketDisplayStatus... filters) {
        TicketQuery query = new TicketQuery();
        query.filters = filters;
        List<Long> ids = new ArrayList<>();
        for (EncryptedTicket secure : no.calvadex.mobile.db.dao.TicketDao.Companion.queryTickets(context, query)) {
            ids.add(secure.loadTicket(context).getOrderId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void validTicketCheckFollowsAssociatedOrders() throws Exception {
        onWorker(() -> {
            // The store checks take milliseconds, while ticket times are in seconds.
            long nowMs = NOW * 1000;
            // 3002 is bought on 3001 and 3003 on 3002, and 3005 on 3004, where 3005 starts in an
            // hour.
            writeTicket(ticket(3001, 0, NOW - 2 * HOUR, NOW - HOUR, NOW - 2 * HOUR, 0), "Q", "A");
            writeTicket(ticket(3002, 3001, NOW - HOUR, NOW + HOUR, NOW - HOUR, 0), "Q", "A");
            writeTicket(ticket(3003, 3002, NOW - HOUR, NOW + HOUR, NOW - HOUR, NOW - 60), "Q", "A");
            writeTicket(ticket(3004, 0, NOW - HOUR, NOW + HOUR, NOW - HOUR, 0), "Q", "A");
            writeTicket(ticket(3005, 3004, NOW + HOUR, NOW + 2 * HOUR, NOW - HOUR, 0), "Q", "A");

            // 3001 has the valid ticket 3002 bought on top of it.
            assertTrue(no.calvadex.mobile.db.dao.TicketDao.Companion.hasValidTicket(context, nowMs, Collections.singleton(3001L)));
            // 3002's only follow-up 3003 is cancelled; 3004's follow-up 3005 has not started.
            assertFalse(no.calvadex.mobile.db.dao.TicketDao.Companion.hasValidTicket(context, nowMs, Collections.singleton(3002L)));
            // allExpired for 3004 is true now while 3005 has not started, even though 3004's own
            // window is open. One minute after 3005 starts, it turns false.
            assertTrue(no.calvadex.mobile.db.dao.TicketDao.Companion.allExpired(context, nowMs, Collections.singleton(3004L)));
            assertFalse(no.calvadex.mobile.db.dao.TicketDao.Companion.allExpired(context, (NOW + HOUR + 60) * 1000, Collections.singleton(3004L)));
        });
    }

    @Test
    public void pickupCodesAreStoredWithProfilesAndChangeStatusByOrder() throws Exception {
        onWorker(() -> {
            AppDatabase database = AppDatabase.Companion.getDatabaseWithDefaults(context);
            // insert returns the new row id as a long, which the profiles use as pickup_code_id.
            int id = (int) database.ticketDao().insert(pickupCode(4001, "ABC123", NOW - HOUR, 0, 0));
            database.ticketDao().insertProfiles(Arrays.asList(new PickupCodeProfile(0, id, 1, 2, 31), new PickupCodeProfile(0, id, 3, 1, 32)));

            // An empty PurchaseQuery returns the single pickup code, with its ticket side null.
            List<Purchase> purchases = database.purchaseDao().getPurchases(purchaseQuery(new PurchaseQuery()));
            assertEquals(1, purchases.size());
            Purchase stored = purchases.get(0);
            assertNull(stored.ticket);
            assertEquals("ABC123", stored.pickupCode.pickupCode);
            assertEquals(4001L, stored.pickupCode.orderId);
            assertEquals(Arrays.asList("Drammen", "Lier"), stored.pickupCode.zones);
            assertEquals(PurchaseGroup.PICKUP_CODE_UNUSED, stored.getGroupSortKey());
            assertEquals(2, stored.getProfiles().size());

            // Marking order 4001 picked up at NOW moves it from the unused group to
            // PURCHASE_INVALID.
            database.ticketDao().setPickedUp(4001, NOW);
            Purchase pickedUp = database.purchaseDao().getPurchases(purchaseQuery(new PurchaseQuery())).get(0);
            assertEquals(NOW, pickedUp.pickupCode.pickedUp);
            assertEquals(PurchaseGroup.PURCHASE_INVALID, pickedUp.getGroupSortKey());

            // resetOrderStatus undoes the pickup and returns the code to PICKUP_CODE_UNUSED.
            database.ticketDao().resetOrderStatus(4001);
            assertEquals(PurchaseGroup.PICKUP_CODE_UNUSED, database.purchaseDao().getPurchases(purchaseQuery(new PurchaseQuery())).get(0).getGroupSortKey());

            // Removes the code together with its two profile rows.
            database.ticketDao().deleteWithProfiles(new int[] {id});
            SupportSQLiteDatabase db = AppDatabase.Companion.getReadableDatabase(context);
            assertTrue(column(db, "SELECT _id FROM pickup_codes").isEmpty());
            assertTrue(column(db, "SELECT _id FROM pickup_code_profiles").isEmpty());
        });
    }

    /**
     * Builds the SQL text from the query, with null as the second argument, and wraps it for the
     * DAO's raw-query methods.
     */
    private static SimpleSQLiteQuery purchaseQuery(PurchaseQuery query) {
        return new SimpleSQLiteQuery(TicketQueries.Companion.buildQuery(query, null));
    }

    @Test
    public void pagedPurchaseListComesInSortGroups() throws Exception {
        onWorker(() -> {
            // 5001 expired, 5002 and 5004 are valid, and 5003 starts in an hour. Pickup 5005 is
            // unused and 5006 was picked up an hour ago.
            writeTicket(ticket(5001, 0, NOW - 3 * HOUR, NOW - 2 * HOUR, NOW - 3 * HOUR, 0), "Q", "A");
            writeTicket(ticket(5002, 0, NOW - HOUR, NOW + HOUR, NOW - 4 * HOUR, 0), "Q", "A");
            writeTicket(ticket(5003, 0, NOW + HOUR, NOW + 2 * HOUR, NOW - 5 * HOUR, 0), "Q", "A");
            writeTicket(ticket(5004, 0, NOW - HOUR, NOW + 2 * HOUR, NOW - 2 * HOUR, 0), "Q", "A");
            AppDatabase database = AppDatabase.Companion.getDatabaseWithDefaults(context);
            database.ticketDao().insert(pickupCode(5005, "UNUSED", NOW - 6 * HOUR, 0, 0));
            database.ticketDao().insert(pickupCode(5006, "TAKEN", NOW - 7 * HOUR, NOW - HOUR, 0));

            PurchaseQuery grouped = new PurchaseQuery();
            grouped.setShowHidden(true);
            @SuppressWarnings("unchecked")
            LimitOffsetDataSource<Purchase> source = (LimitOffsetDataSource<Purchase>) database.purchaseDao()
                    .getPagedPurchases(purchaseQuery(grouped)).create();
            // With hidden purchases shown, the source counts all six rows.
            assertEquals(6, source.countItems());

            // The second range asks for four rows but only two remain, so together the pages hold
            // all six.
            List<Purchase> page = new ArrayList<>(source.loadRange(0, 4));
            page.addAll(source.loadRange(4, 4));
            // Group 1 lists 5004 (bought two hours ago) before 5002 (four hours ago). Group 5
            // holds the expired 5001 and the picked-up 5006, the newer purchase first.
            List<String> rows = new ArrayList<>();
            for (Purchase purchase : page) {
                rows.add(purchase.getGroupSortKey() + ":" + (purchase.ticket != null ? purchase.ticket.getOrderId() : purchase.pickupCode.orderId));
            }
            // valid (newest purchase first), before valid, unused pickup codes, then everything invalid.
            assertEquals(Arrays.asList("1:5004", "1:5002", "2:5003", "4:5005", "5:5001", "5:5006"), rows);

            PurchaseQuery ticketsOnly = new PurchaseQuery();
            ticketsOnly.setPurchaseKind(PurchaseQuery.PurchaseKind.TICKETS);
            // Latest expiration first with quantity 2: 5003 and 5004 both end two hours ahead, so
            // both rows carry that end.
            ticketsOnly.setSortOrder(PurchaseQuery.SortOrder.LATEST_EXPIRATION_FIRST);
            ticketsOnly.setQuantity(2);
            List<Purchase> latest = database.purchaseDao().getPurchases(purchaseQuery(ticketsOnly));
            assertEquals(2, latest.size());
            assertEquals(NOW + 2 * HOUR, latest.get(0).ticket.getValidEnd());
            assertEquals(NOW + 2 * HOUR, latest.get(1).ticket.getValidEnd());
        });
    }
}
