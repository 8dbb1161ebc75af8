/*
 * Implements TicketDao on a RoomDatabase. Three insertion adapters write ticket rows, encrypted
 * payload rows and profile rows with INSERT OR REPLACE. Three delete methods remove rows by key
 * lists, and two query methods map cursor rows to EncryptedTicket through readTicketData.
 * updateTicketData and deleteTicketsAndRelated wrap several of these calls in one outer
 * transaction so they commit or roll back together. One int key ties a ticket together: it is _id
 * in tickets and tickets_data and ticket_id in ticket_profiles.
 */
package no.calvadex.mobile.db.ticket;

import android.content.Context;
import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import no.calvadex.mobile.db.TypeConverters;
import no.calvadex.mobile.model.room.EncryptedTicket;
import no.calvadex.mobile.model.room.Ticket;
import no.calvadex.mobile.model.room.TicketProfile;
import no.calvadex.mobile.model.room.TicketView;
import no.calvadex.mobile.util.AesCipher;

@SuppressWarnings("all")
public final class TicketDaoImpl implements TicketDao {
    /**
     * Every statement runs on this database. Its transactions nest, so each method's own begin/end
     * pair joins an outer transaction opened by updateTicketData or deleteTicketsAndRelated, and
     * any inner failure rolls back the whole outer one.
     */
    private final RoomDatabase __db;

    /**
     * Turns order type and zone type into integer codes and list fields into single strings for
     * the ticket insert; this class creates it itself rather than listing it in
     * getRequiredConverters.
     */
    private final TypeConverters converter = new TypeConverters();

    private final EntityInsertionAdapter<Ticket> __insertionAdapterOfTicket;

    private final EntityInsertionAdapter<EncryptedTicket> __insertionAdapterOfEncryptedTicket;

    private final EntityInsertionAdapter<TicketProfile> __insertionAdapterOfTicketProfile;

    public TicketDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTicket = new EntityInsertionAdapter<Ticket>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid, while
                // any other id replaces the existing row with that key. For example, id 0 inserts
                // a new row such as 12, and id 12 overwrites row 12. The 39 columns line up in
                // order with bind indexes 1 to 39 below.
                return "INSERT OR REPLACE INTO `tickets` (`_id`,`order_id`,`associated_order_id`,`order_type`,`name`,`product_id`,`product_template_id`,`action_id`,`exclude_suggestion`,`valid_start`,`valid_end`,`purchased`,`cancelled`,`reconstructed`,`qr_code_start`,`qr_code_end`,`animation_start`,`animation_end`,`latest_start_date`,`refresh_date`,`zone_type`,`from_zone`,`via_zone`,`to_zone`,`adjacent_zones`,`number_of_zones`,`valid_all_zones`,`zones`,`needed_associated_zones`,`valid_area`,`price_text`,`payment_text`,`valid_restrictions`,`owner_name`,`birth_date`,`allow_cancel`,`allow_change_start_date`,`allow_purchase_similar`,`last_date_to_stop_renewal`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Ticket value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.getOrderId());
                stmt.bindLong(3, value.getAssociatedOrderId());
                // Enums are stored as integer codes from the converter, here and for zone type at
                // index 21.
                stmt.bindLong(4, converter.getOrderTypeCode(value.getOrderType()));
                if (value.getName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getName());
                }
                stmt.bindLong(6, value.getProductId());
                stmt.bindLong(7, value.getProductTemplateId());
                stmt.bindLong(8, value.getActionId());
                final int _tmpExcludeSuggestion;
                // Booleans are stored as 1 or 0; the same pattern is used at indexes 25, 27 and 36
                // to 38.
                _tmpExcludeSuggestion = value.getExcludeSuggestion() ? 1 : 0;
                stmt.bindLong(9, _tmpExcludeSuggestion);
                stmt.bindLong(10, value.getValidStart());
                stmt.bindLong(11, value.getValidEnd());
                stmt.bindLong(12, value.getPurchased());
                stmt.bindLong(13, value.getCancelled());
                stmt.bindLong(14, value.getReconstructed());
                stmt.bindLong(15, value.getQrCodeStart());
                stmt.bindLong(16, value.getQrCodeEnd());
                stmt.bindLong(17, value.getAnimationStart());
                stmt.bindLong(18, value.getAnimationEnd());
                stmt.bindLong(19, value.getLatestStartDate());
                stmt.bindLong(20, value.getRefreshDate());
                stmt.bindLong(21, converter.getZoneTypeCode(value.getZoneType()));
                if (value.getFromZone() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.getFromZone());
                }
                if (value.getViaZone() == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.getViaZone());
                }
                if (value.getToZone() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, value.getToZone());
                }
                final int _tmpAdjacentZones;
                _tmpAdjacentZones = value.getAdjacentZones() ? 1 : 0;
                stmt.bindLong(25, _tmpAdjacentZones);
                stmt.bindLong(26, value.getNumberOfZones());
                final int _tmpValidAllZones;
                _tmpValidAllZones = value.getValidAllZones() ? 1 : 0;
                stmt.bindLong(27, _tmpValidAllZones);
                final String _tmpZones;
                // The zone list is flattened into one string by joinPipeList, and a null result is
                // stored as SQL NULL; needed associated zones at index 29 follow the same rule.
                _tmpZones = converter.joinPipeList(value.getZones());
                if (_tmpZones == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, _tmpZones);
                }
                final String _tmpNeededAssociatedZones;
                _tmpNeededAssociatedZones = converter.joinPipeList(value.getNeededAssociatedZones());
                if (_tmpNeededAssociatedZones == null) {
                    stmt.bindNull(29);
                } else {
                    stmt.bindString(29, _tmpNeededAssociatedZones);
                }
                if (value.getValidArea() == null) {
                    stmt.bindNull(30);
                } else {
                    stmt.bindString(30, value.getValidArea());
                }
                if (value.getPriceText() == null) {
                    stmt.bindNull(31);
                } else {
                    stmt.bindString(31, value.getPriceText());
                }
                if (value.getPaymentText() == null) {
                    stmt.bindNull(32);
                } else {
                    stmt.bindString(32, value.getPaymentText());
                }
                if (value.getValidRestrictions() == null) {
                    stmt.bindNull(33);
                } else {
                    stmt.bindString(33, value.getValidRestrictions());
                }
                if (value.getOwnerName() == null) {
                    stmt.bindNull(34);
                } else {
                    stmt.bindString(34, value.getOwnerName());
                }
                // Birth date is nullable, so it is bound either as NULL or as a long; last date to
                // stop renewal at index 39 is handled the same way.
                if (value.getBirthDate() == null) {
                    stmt.bindNull(35);
                } else {
                    stmt.bindLong(35, value.getBirthDate());
                }
                final int _tmpAllowCancel;
                _tmpAllowCancel = value.getAllowCancel() ? 1 : 0;
                stmt.bindLong(36, _tmpAllowCancel);
                final int _tmpAllowChangeStartDate;
                _tmpAllowChangeStartDate = value.getAllowChangeStartDate() ? 1 : 0;
                stmt.bindLong(37, _tmpAllowChangeStartDate);
                final int _tmpAllowPurchaseSimilar;
                _tmpAllowPurchaseSimilar = value.getAllowPurchaseSimilar() ? 1 : 0;
                stmt.bindLong(38, _tmpAllowPurchaseSimilar);
                if (value.getLastDateToStopRenewal() == null) {
                    stmt.bindNull(39);
                } else {
                    stmt.bindLong(39, value.getLastDateToStopRenewal());
                }
            }
        };
        // Writes the encrypted payload row. Its _id comes from sequence, which updateTicketData
        // sets to the ticket's primary key so that the ticket row and payload row share one key.
        this.__insertionAdapterOfEncryptedTicket = new EntityInsertionAdapter<EncryptedTicket>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `tickets_data` (`_id`,`version`,`data`,`qr_code`,`animation`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, EncryptedTicket value) {
                stmt.bindLong(1, value.sequence);
                stmt.bindLong(2, value.number);
                if (value.encryptedData == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.encryptedData);
                }
                if (value.qrCodeBase64 == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.qrCodeBase64);
                }
                if (value.animationBase64 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.animationBase64);
                }
            }
        };
        // Writes one profile row per entry; ticket_id links it to its ticket, and a rowId of 0
        // becomes NULL through nullif, producing a new row.
        this.__insertionAdapterOfTicketProfile = new EntityInsertionAdapter<TicketProfile>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `ticket_profiles` (`_id`,`ticket_id`,`profile_id`,`count`,`product_id`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, TicketProfile value) {
                stmt.bindLong(1, value.rowId);
                stmt.bindLong(2, value.ticketPrimaryKey);
                stmt.bindLong(3, value.profileId);
                stmt.bindLong(4, value.count);
                stmt.bindLong(5, value.productId);
            }
        };
    }

    /**
     * Inserts or replaces one ticket and returns the rowid SQLite reports. Only
     * setTransactionSuccessful before endTransaction commits the write; an exception skips it, so
     * the insert is rolled back.
     */
    @Override
    public long insertTicket(final Ticket ticket) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfTicket.insertAndReturnId(ticket);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertTicketData(final EncryptedTicket ticketData) {
        // Inserts or replaces one payload row in its own transaction; when updateTicketData calls
        // it, this becomes a nested part of that outer transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfEncryptedTicket.insert(ticketData);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertTicketProfiles(final Collection<TicketProfile> profiles) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole collection goes through one prepared statement inside a single
            // transaction, so an exception part way rolls back the profiles already written in
            // this call.
            __insertionAdapterOfTicketProfile.insert(profiles);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Rewrites a ticket and everything tied to it in one transaction. It removes the old profiles
     * and inserts or replaces the ticket row to get its key. It then pushes that key into the
     * EncryptedTicket, the Ticket and every profile, re-encrypts the payload from the updated
     * data, and inserts the payload and the profiles. The objects inside stw are changed in place,
     * and a failure in any step rolls back all of them.
     */
    @Override
    public void updateTicketData(final Context context, final TicketView stw) {
        __db.beginTransaction();
        try {
            final EncryptedTicket encryptedTicket = stw.secureTicket;
            // Profiles are deleted by the key held before the insert, ahead of sequence being
            // overwritten below; done later, profile rows stored under the old key would survive
            // next to the new ones.
            deleteTicketProfiles(new int[] {encryptedTicket.sequence});
            // The returned rowid is narrowed to int to match the int key fields. For an existing
            // ticket it equals that ticket's id, and for id 0 it is the newly assigned rowid.
            final int ticketPrimaryKey = (int) insertTicket(encryptedTicket.getTicket());
            encryptedTicket.sequence = ticketPrimaryKey;
            encryptedTicket.getTicket().id = ticketPrimaryKey;
            // Each profile is re-pointed at the current key so that insertTicketProfiles writes
            // the right ticket_id.
            for (TicketProfile profile : stw.profiles) {
                profile.ticketPrimaryKey = ticketPrimaryKey;
            }
            List<TicketProfile> list = stw.profiles;
            {
                // Rebuild the stored payload from the ticket and its updated profiles
                AesCipher.Companion aesCipher = AesCipher.Companion;
                final EncryptedTicket.Companion companion = EncryptedTicket.Companion;
                // The JSON is built only after the key was assigned, so the encrypted payload
                // carries the current ticket id and the re-pointed profile list.
                String toEncrypt = companion.toJson(encryptedTicket.getTicket(), encryptedTicket.getRefreshTicketUrl(), list).toString();
                encryptedTicket.encryptedData = aesCipher.encrypt(toEncrypt);
            }
            // The payload row is written with _id equal to the ticket key, replacing any earlier
            // payload stored at that key.
            insertTicketData(encryptedTicket);
            insertTicketProfiles(stw.profiles);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Removes tickets from all three tables in one outer transaction. The same keys select
     * tickets._id, ticket_profiles.ticket_id and tickets_data._id, and a failure in any delete
     * rolls back the others.
     */
    @Override
    public void deleteTicketsAndRelated(final int[] ticketPrimaryKeys) {
        __db.beginTransaction();
        try {
            deleteTickets(ticketPrimaryKeys);
            deleteTicketProfiles(ticketPrimaryKeys);
            deleteTicketData(ticketPrimaryKeys);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteTickets(final int[] ticketPrimaryKeys) {
        __db.assertNotSuspendingTransaction();
        // Builds one placeholder per key. For example, keys {3, 5} give DELETE FROM tickets WHERE
        // _id IN (?,?), with 3 bound at index 1 and 5 at index 2; the keys are bound as values,
        // never joined into the SQL text.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM tickets WHERE _id IN (");
        StringUtil.appendPlaceholders(_stringBuilder, ticketPrimaryKeys.length);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The statement is compiled and bound before the transaction begins; only its execution
        // runs inside the transaction.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (int _item : ticketPrimaryKeys) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteTicketProfiles(final int[] ticketPrimaryKeys) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Matches on ticket_id, the column linking a profile to its ticket, rather than on the
        // profile's own _id, so every profile of each listed ticket is removed.
        _stringBuilder.append("DELETE FROM ticket_profiles WHERE ticket_id IN (");
        StringUtil.appendPlaceholders(_stringBuilder, ticketPrimaryKeys.length);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (int _item : ticketPrimaryKeys) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteTicketData(final int[] ticketPrimaryKeys) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Payload rows share the ticket's primary key as their _id, so the same key list that
        // removes tickets removes their payloads.
        _stringBuilder.append("DELETE FROM tickets_data WHERE _id IN (");
        StringUtil.appendPlaceholders(_stringBuilder, ticketPrimaryKeys.length);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (int _item : ticketPrimaryKeys) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<List<EncryptedTicket>> observeTicketData(final SupportSQLiteQuery query) {
        final InvalidationTracker tracker = __db.getInvalidationTracker();
        final String[] tableNames = {"tickets","tickets_data","ticket_profiles"};
        final Callable<List<EncryptedTicket>> computeFunction = new Callable<List<EncryptedTicket>>() {
            @Override
            public List<EncryptedTicket> call() {
                // The false argument means the query runs without a cancellation signal; the
                // cursor is closed in finally even if mapping a row throws.
                final Cursor _cursor = DBUtil.query(__db, query, false);
                try {
                    List<EncryptedTicket> _resultList;
                    final List<EncryptedTicket> _result = new ArrayList<EncryptedTicket>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final no.calvadex.mobile.model.room.EncryptedTicket _item;
                        _item = TicketDaoImpl.readTicketData(_cursor);
                        _result.add(_item);
                    }
                    _resultList = _result;
                    return _resultList;
                } finally {
                    _cursor.close();
                }
            }
        };
        // The tracker checks every observed table name and throws for an unknown one.
        return tracker.createLiveData(tableNames, false, computeFunction);
    }

    @Override
    public List<EncryptedTicket> queryTicketData(final SupportSQLiteQuery query) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, query, false);
        try {
            List<EncryptedTicket> _resultList;
            final List<EncryptedTicket> _result = new ArrayList<EncryptedTicket>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final no.calvadex.mobile.model.room.EncryptedTicket _item;
                _item = TicketDaoImpl.readTicketData(_cursor);
                _result.add(_item);
            }
            _resultList = _result;
            return _resultList;
        } finally {
            _cursor.close();
        }
    }

    /**
     * Reports no converter classes to the database.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Maps the cursor's current row to an EncryptedTicket by column name, so a query may return
     * any subset of the five columns. getColumnIndex yields -1 for a missing column, which becomes
     * 0 for the int fields and null for the strings; a SQL NULL in a string column also becomes
     * null. For example, a query returning only _id and data gives version 0, with qr_code and
     * animation both null.
     */
    private static EncryptedTicket readTicketData(final Cursor _cursor) {
        final EncryptedTicket _result;
        final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
        final int _cursorIndexOfNumber = _cursor.getColumnIndex("version");
        final int _cursorIndexOfEncryptedData = _cursor.getColumnIndex("data");
        final int _cursorIndexOfQrCodeBase64 = _cursor.getColumnIndex("qr_code");
        final int _cursorIndexOfAnimationBase64 = _cursor.getColumnIndex("animation");
        final int _tmpSequence;
        if (_cursorIndexOfId == -1) {
            _tmpSequence = 0;
        } else {
            _tmpSequence = _cursor.getInt(_cursorIndexOfId);
        }
        final int _tmpNumber;
        if (_cursorIndexOfNumber == -1) {
            _tmpNumber = 0;
        } else {
            _tmpNumber = _cursor.getInt(_cursorIndexOfNumber);
        }
        final String _tmpEncryptedData;
        if (_cursorIndexOfEncryptedData == -1 || _cursor.isNull(_cursorIndexOfEncryptedData)) {
            _tmpEncryptedData = null;
        } else {
            _tmpEncryptedData = _cursor.getString(_cursorIndexOfEncryptedData);
        }
        final String _tmpQrCodeBase64;
        if (_cursorIndexOfQrCodeBase64 == -1 || _cursor.isNull(_cursorIndexOfQrCodeBase64)) {
            _tmpQrCodeBase64 = null;
        } else {
            _tmpQrCodeBase64 = _cursor.getString(_cursorIndexOfQrCodeBase64);
        }
        final String _tmpAnimationBase64;
        if (_cursorIndexOfAnimationBase64 == -1 || _cursor.isNull(_cursorIndexOfAnimationBase64)) {
            _tmpAnimationBase64 = null;
        } else {
            _tmpAnimationBase64 = _cursor.getString(_cursorIndexOfAnimationBase64);
        }
        _result = new EncryptedTicket(_tmpSequence,_tmpNumber,_tmpEncryptedData,_tmpQrCodeBase64,_tmpAnimationBase64);
        return _result;
    }
}
