/*
 * Runs ticket queries and writes against the app database through the static methods of the
 * TicketQueries companion. A ticket write may first blank stored QR codes and animations of
 * long-ended tickets and then delegates to the product DAO. The validity check expands a set of
 * order ids through associated_order_id links before counting tickets valid at a given time. That
 * check holds the BaseDao.class lock that KeyValueDao also uses and wraps any exception in a
 * CodeException carrying 5014.
 */
package no.calvadex.mobile.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.query.TicketQuery;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.room.EncryptedTicket;
import no.calvadex.mobile.model.room.Ticket;
import no.calvadex.mobile.model.room.TicketView;
import no.calvadex.mobile.util.JoinKt;
import no.calvadex.mobile.util.Logger;

public final class TicketDao
{
    public static final TicketQueries Companion = new TicketQueries();
    private static final String TAG = TicketDao.class.getName();

    private TicketDao()
    {
    }

    public static final String getTag()
    {
        return TAG;
    }

    public static final class TicketQueries
    {
        private TicketQueries()
        {
        }

        /**
         * The SQL text from query.toSql() goes into a SimpleSQLiteQuery with no bind arguments,
         * and the product DAO maps the rows to EncryptedTicket objects.
         */
        public static List<EncryptedTicket> queryTickets(final Context context, final TicketQuery query)
        {
            AppDatabase database = AppDatabase.Companion.getInstance(context, null);
            androidx.sqlite.db.SimpleSQLiteQuery sqlQuery = new androidx.sqlite.db.SimpleSQLiteQuery(query.toSql());
            return database.productDao().queryTicketData(sqlQuery);
        }

        public static void writeTicket(final Context context, final TicketView ticketView)
        {
            long start = SystemClock.elapsedRealtime();
            // A sequence of 0 runs the cleanup below before the write; any other sequence goes
            // straight to the update.
            boolean validSequence = ticketView.secureTicket.sequence != 0;

            if (!validSequence)
            {
                // clear stored QR codes and animations of tickets that ended more than 12 hours ago
                final long newestEndDate = System.currentTimeMillis() / 1000 - 3600 * 12; // 12 hours back

                // The cutoff is in seconds. At a clock of 100000000 ms it is 100000 - 43200 =
                // 56800, and a row is blanked only if valid_end, qr_code_end and animation_end are
                // all below it.
                final String sql = "UPDATE tickets_data SET qr_code = '', animation = '' WHERE _id IN "
                        + "(SELECT tickets_data._id FROM tickets, tickets_data "
                        + "WHERE tickets._id = tickets_data._id AND tickets.valid_end < ? AND tickets.qr_code_end < ? AND tickets.animation_end < ?)";
                AppDatabase.Companion.getWritableDatabase(context).execSQL(sql, new String[] {String.valueOf(newestEndDate), String.valueOf(newestEndDate), String.valueOf(newestEndDate)});
            }

            AppDatabase database = AppDatabase.Companion.getInstance(context, null);
            // The write happens whether or not the cleanup ran.
            database.productDao().updateTicketData(context, ticketView);
            Logger.logInfo(TicketDao.getTag(), "Ticket written to database in " + (SystemClock.elapsedRealtime() - start) + "ms");
        }

        /**
         * Gathers order ids of tickets whose associated_order_id is in orderIds, then recurses on
         * those and merges the results, stopping at a level with no rows. For input {1}, with
         * tickets of orders 2 and 3 pointing at 1 and order 4 pointing at 2, the result is {2, 3,
         * 4}; 1 is absent unless some ticket points to it.
         */
        private static HashSet<Long> findAssociatedOrderIds(androidx.sqlite.db.SupportSQLiteDatabase db, Collection<Long> orderIds)
        {
            Cursor c = db.query("SELECT order_id FROM tickets WHERE associated_order_id IN (" + JoinKt.joinNumbers(orderIds) + ")", null);
            if (c.moveToFirst())
            {
                List<Long> ids = new ArrayList<>();
                do
                {
                    long value = Ticket.CREATOR.readOrderId(c);
                    ids.add(value);
                }
                while (c.moveToNext());
                // The cursor is closed before recursing, so at most one cursor from this method is
                // open at any moment.
                c.close();

                HashSet<Long> result = findAssociatedOrderIds(db, ids);
                for (long id : ids)
                {
                    result.add(id);
                }
                return result;
            }
            c.close();
            return new HashSet<>();
        }

        /** True when none of the tickets associated with these orders is valid at timestamp; the orders themselves do not count. */
        public static boolean allExpired(Context context, long timestamp, Collection<Long> inputOrderIds)
        {
            return !hasValidTicket(context, timestamp, inputOrderIds);
        }

        /**
         * Counts tickets of the expanded orders that are not cancelled, not reconstructed and
         * valid at timestamp, with both bounds inclusive. For 5000000 ms the check uses 5000 s, so
         * a ticket with valid_end 5000 still counts.
         */
        public static boolean hasValidTicket(Context context, long timestamp, Collection<Long> inputOrderIds)
        {
            boolean hasTicket = false;

            synchronized (BaseDao.class)
            {
                try
                {
                    androidx.sqlite.db.SupportSQLiteDatabase db = AppDatabase.Companion.openDatabase(context, null);
                    timestamp /= 1000;

                    // Find the associated tickets
                    HashSet<Long> orderIds = findAssociatedOrderIds(db, inputOrderIds);

                    String sql = "SELECT count(*) FROM tickets WHERE order_id IN (" + JoinKt.joinNumbers(orderIds) +
                            ") AND " +
                            " valid_start <= " + timestamp + " AND valid_end >= " + timestamp + " AND cancelled=0 AND reconstructed=0";;

                    try (Cursor cursor = db.query(sql))
                    {
                        // count(*) yields exactly one row, so the moveToFirst result is not
                        // checked.
                        cursor.moveToFirst();
                        int rows = cursor.getInt(0);

                        if (rows > 0)
                        {
                            hasTicket = true;
                        }
                    }
                }
                catch (Exception e)
                {
                    throw new CodeException(e, 5014);
                }
            }

            return hasTicket;
        }
    }
}
