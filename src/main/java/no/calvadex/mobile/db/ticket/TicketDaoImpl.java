package no.calvadex.mobile.db.ticket;

import android.content.Context;
import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationLiveDataContainer;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomTrackingLiveData;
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
    private final RoomDatabase __db;

    private final TypeConverters converter = new TypeConverters();

    private final EntityInsertionAdapter<Ticket> __insertionAdapterOfTicket;

    private final EntityInsertionAdapter<EncryptedTicket> __insertionAdapterOfEncryptedTicket;

    private final EntityInsertionAdapter<TicketProfile> __insertionAdapterOfTicketProfile;

    public TicketDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTicket = new EntityInsertionAdapter<Ticket>(__db) {
            @Override
            public String a() {
                // nullif turns an id of 0 into NULL, so SQLite assigns a fresh rowid. Any other id
                // replaces the row with that _id through OR REPLACE. Placeholders follow the
                // column list in order.
                return "INSERT OR REPLACE INTO `tickets` (`_id`,`order_id`,`associated_order_id`,`order_type`,`name`,`product_id`,`product_template_id`,`action_id`,`exclude_suggestion`,`valid_start`,`valid_end`,`purchased`,`cancelled`,`reconstructed`,`qr_code_start`,`qr_code_end`,`animation_start`,`animation_end`,`latest_start_date`,`refresh_date`,`zone_type`,`from_zone`,`via_zone`,`to_zone`,`adjacent_zones`,`number_of_zones`,`valid_all_zones`,`zones`,`needed_associated_zones`,`valid_area`,`price_text`,`payment_text`,`valid_restrictions`,`owner_name`,`birth_date`,`allow_cancel`,`allow_change_start_date`,`allow_purchase_similar`,`last_date_to_stop_renewal`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void a(SupportSQLiteStatement stmt, Ticket value) {
                // Parameter indexes are 1-based and must stay in step with the column list above:
                // 1 is _id and 39 is last_date_to_stop_renewal. Adding a column means renumbering
                // every index after it.
                stmt.a(1, value.id);
                stmt.a(2, value.orderId);
                stmt.a(3, value.associatedOrderId);
                stmt.a(4, converter.fromOrderType(value.orderType));
                if (value.name == null) {
                    stmt.a(5);
                } else {
                    stmt.a(5, value.name);
                }
                stmt.a(6, value.productId);
                stmt.a(7, value.productTemplateId);
                stmt.a(8, value.actionId);
                final int _tmpExcludeSuggestion;
                // Booleans are stored as 1 or 0.
                _tmpExcludeSuggestion = value.excludeSuggestion ? 1 : 0;
                stmt.a(9, _tmpExcludeSuggestion);
                stmt.a(10, value.validStart);
                stmt.a(11, value.validEnd);
                stmt.a(12, value.purchased);
                stmt.a(13, value.cancelled);
                stmt.a(14, value.reconstructed);
                stmt.a(15, value.qrCodeStart);
                stmt.a(16, value.qrCodeEnd);
                stmt.a(17, value.animationStart);
                stmt.a(18, value.animationEnd);
                stmt.a(19, value.latestStartDate);
                stmt.a(20, value.refreshDate);
                stmt.a(21, converter.fromZoneType(value.zoneType));
                if (value.fromZone == null) {
                    stmt.a(22);
                } else {
                    stmt.a(22, value.fromZone);
                }
                if (value.viaZone == null) {
                    stmt.a(23);
                } else {
                    stmt.a(23, value.viaZone);
                }
                if (value.toZone == null) {
                    stmt.a(24);
                } else {
                    stmt.a(24, value.toZone);
                }
                final int _tmpAdjacentZones;
                _tmpAdjacentZones = value.adjacentZones ? 1 : 0;
                stmt.a(25, _tmpAdjacentZones);
                stmt.a(26, value.numberOfZones);
                final int _tmpValidAllZones;
                _tmpValidAllZones = value.validAllZones ? 1 : 0;
                stmt.a(27, _tmpValidAllZones);
                final String _tmpZones;
                _tmpZones = converter.fromZones(value.zones);
                if (_tmpZones == null) {
                    stmt.a(28);
                } else {
                    stmt.a(28, _tmpZones);
                }
                final String _tmpNeededAssociatedZones;
                _tmpNeededAssociatedZones = converter.fromZones(value.neededAssociatedZones);
                if (_tmpNeededAssociatedZones == null) {
                    stmt.a(29);
                } else {
                    stmt.a(29, _tmpNeededAssociatedZones);
                }
                if (value.validArea == null) {
                    stmt.a(30);
                } else {
                    stmt.a(30, value.validArea);
                }
                if (value.priceText == null) {
                    stmt.a(31);
                } else {
                    stmt.a(31, value.priceText);
                }
                if (value.paymentText == null) {
                    stmt.a(32);
                } else {
                    stmt.a(32, value.paymentText);
                }
                if (value.validRestrictions == null) {
                    stmt.a(33);
                } else {
                    stmt.a(33, value.validRestrictions);
                }
                if (value.ownerName == null) {
                    stmt.a(34);
                } else {
                    stmt.a(34, value.ownerName);
                }
                if (value.birthDate == null) {
                    stmt.a(35);
                } else {
                    stmt.a(35, value.birthDate);
                }
                final int _tmpAllowCancel;
                _tmpAllowCancel = value.allowCancel ? 1 : 0;
                stmt.a(36, _tmpAllowCancel);
                final int _tmpAllowChangeStartDate;
                _tmpAllowChangeStartDate = value.allowChangeStartDate ? 1 : 0;
                stmt.a(37, _tmpAllowChangeStartDate);
                final int _tmpAllowPurchaseSimilar;
                _tmpAllowPurchaseSimilar = value.allowPurchaseSimilar ? 1 : 0;
                stmt.a(38, _tmpAllowPurchaseSimilar);
                if (value.lastDateToStopRenewal == null) {
                    stmt.a(39);
                } else {
                    stmt.a(39, value.lastDateToStopRenewal);
                }
            }
        };
        this.__insertionAdapterOfEncryptedTicket = new EntityInsertionAdapter<EncryptedTicket>(__db) {
            @Override
            public String a() {
                // The same 0-to-NULL rule applies to _id here. The id is the payload's sequence,
                // which updateTicketData sets to the ticket's key so that both rows share it.
                return "INSERT OR REPLACE INTO `tickets_data` (`_id`,`version`,`data`,`qr_code`,`animation`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void a(SupportSQLiteStatement stmt, EncryptedTicket value) {
                stmt.a(1, value.sequence);
                stmt.a(2, value.number);
                if (value.encryptedData == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, value.encryptedData);
                }
                if (value.qrCodeBase64 == null) {
                    stmt.a(4);
                } else {
                    stmt.a(4, value.qrCodeBase64);
                }
                if (value.animationBase64 == null) {
                    stmt.a(5);
                } else {
                    stmt.a(5, value.animationBase64);
                }
            }
        };
        this.__insertionAdapterOfTicketProfile = new EntityInsertionAdapter<TicketProfile>(__db) {
            @Override
            public String a() {
                // _id is the profile's own row id, while ticket_id ties the profile to its ticket.
                // Deletes by ticket go through ticket_id, not _id.
                return "INSERT OR REPLACE INTO `ticket_profiles` (`_id`,`ticket_id`,`profile_id`,`count`,`product_id`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void a(SupportSQLiteStatement stmt, TicketProfile value) {
                stmt.a(1, value.rowId);
                stmt.a(2, value.ticketPrimaryKey);
                stmt.a(3, value.profileId);
                stmt.a(4, value.count);
                stmt.a(5, value.productId);
            }
        };
    }

    @Override
    public long insertTicket(final Ticket ticket) {
        __db.h();
        __db.i();
        try {
            long _result = __insertionAdapterOfTicket.b(ticket);
            __db.k();
            return _result;
        } finally {
            __db.j();
        }
    }

    @Override
    public void insertTicketData(final EncryptedTicket ticketData) {
        __db.h();
        __db.i();
        try {
            __insertionAdapterOfEncryptedTicket.a(ticketData);
            __db.k();
        } finally {
            __db.j();
        }
    }

    @Override
    public void insertTicketProfiles(final Collection<TicketProfile> profiles) {
        __db.h();
        __db.i();
        try {
            __insertionAdapterOfTicketProfile.a(profiles);
            __db.k();
        } finally {
            __db.j();
        }
    }

    @Override
    public void updateTicketData(final Context context, final TicketView stw) {
        __db.i();
        try {
            final EncryptedTicket encryptedTicket = stw.secureTicket;
            // Profiles are removed by the old key first. OR REPLACE on ticket_profiles only
            // matches a profile's own _id, so profiles dropped from this ticket would otherwise
            // stay behind. When sequence is 0, only rows with ticket_id 0 match.
            deleteTicketProfiles(new int[] {encryptedTicket.sequence});
            // A ticket id of 0 gets a new rowid. The cast keeps only the low 32 bits of the
            // returned long.
            final int ticketPrimaryKey = (int) insertTicket(encryptedTicket.getTicket());
            // The final key has to reach the payload, the ticket and every profile before
            // encrypting. The JSON below is built from these objects, so it would otherwise carry
            // the old key.
            encryptedTicket.sequence = ticketPrimaryKey;
            encryptedTicket.getTicket().id = ticketPrimaryKey;
            for (TicketProfile profile : stw.profiles) {
                profile.ticketPrimaryKey = ticketPrimaryKey;
            }
            List<TicketProfile> list = stw.profiles;
            {
                // Rebuild the stored payload from the ticket and its updated profiles
                AesCipher.Companion aesCipher = AesCipher.Companion;
                final EncryptedTicket.Companion companion = EncryptedTicket.Companion;
                String toEncrypt = companion.toJson(encryptedTicket.getTicket(), encryptedTicket.getRefreshTicketUrl(), list).toString();
                encryptedTicket.encryptedData = aesCipher.encrypt(toEncrypt);
            }
            insertTicketData(encryptedTicket);
            insertTicketProfiles(stw.profiles);
            __db.k();
        } finally {
            __db.j();
        }
    }

    @Override
    public void deleteTicketsAndRelated(final int[] ticketPrimaryKeys) {
        // The same keys are applied to tickets._id, ticket_profiles.ticket_id and
        // tickets_data._id. This only removes a ticket's data because updateTicketData gives all
        // three the same key.
        __db.i();
        try {
            deleteTickets(ticketPrimaryKeys);
            deleteTicketProfiles(ticketPrimaryKeys);
            deleteTicketData(ticketPrimaryKeys);
            __db.k();
        } finally {
            __db.j();
        }
    }

    @Override
    public void deleteTickets(final int[] ticketPrimaryKeys) {
        __db.h();
        // Keys are bound in array order, so {4, 9} binds 4 to ?1 and 9 to ?2. The IN list
        // therefore needs exactly ticketPrimaryKeys.length placeholders. A null array throws
        // NullPointerException here.
        final StringBuilder _stringBuilder = StringUtil.a();
        _stringBuilder.append("DELETE FROM tickets WHERE _id IN (");
        StringUtil.a(_stringBuilder, ticketPrimaryKeys.length);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.a(_sql);
        int _argIndex = 1;
        for (int _item : ticketPrimaryKeys) {
            _stmt.a(_argIndex, _item);
            _argIndex ++;
        }
        __db.i();
        try {
            _stmt.b();
            __db.k();
        } finally {
            __db.j();
        }
    }

    @Override
    public void deleteTicketProfiles(final int[] ticketPrimaryKeys) {
        __db.h();
        final StringBuilder _stringBuilder = StringUtil.a();
        // This matches on ticket_id, so every profile of each listed ticket goes, whatever its own
        // _id.
        _stringBuilder.append("DELETE FROM ticket_profiles WHERE ticket_id IN (");
        StringUtil.a(_stringBuilder, ticketPrimaryKeys.length);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.a(_sql);
        int _argIndex = 1;
        for (int _item : ticketPrimaryKeys) {
            _stmt.a(_argIndex, _item);
            _argIndex ++;
        }
        __db.i();
        try {
            _stmt.b();
            __db.k();
        } finally {
            __db.j();
        }
    }

    @Override
    public void deleteTicketData(final int[] ticketPrimaryKeys) {
        __db.h();
        final StringBuilder _stringBuilder = StringUtil.a();
        // Payload rows are keyed by the ticket key, not by a separate id.
        _stringBuilder.append("DELETE FROM tickets_data WHERE _id IN (");
        StringUtil.a(_stringBuilder, ticketPrimaryKeys.length);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.a(_sql);
        int _argIndex = 1;
        for (int _item : ticketPrimaryKeys) {
            _stmt.a(_argIndex, _item);
            _argIndex ++;
        }
        __db.i();
        try {
            _stmt.b();
            __db.k();
        } finally {
            __db.j();
        }
    }

    @Override
    public LiveData<List<EncryptedTicket>> observeTicketData(final SupportSQLiteQuery query) {
        final InvalidationTracker tracker = __db.e;
        // All three tables are observed so that a change to any of them reruns the query, even
        // when the query reads only tickets_data.
        final String[] tableNames = {"tickets","tickets_data","ticket_profiles"};
        final Callable<List<EncryptedTicket>> computeFunction = new Callable<List<EncryptedTicket>>() {
            @Override
            public List<EncryptedTicket> call() {
                // The cursor is closed in finally even if reading a row throws. Each rerun opens a
                // new cursor.
                final Cursor _cursor = DBUtil.a(__db, query, false);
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
        final InvalidationLiveDataContainer container = tracker.h;
        final String[] resolvedTableNames = tracker.a(tableNames);
        // Every observed table has to be known to the tracker
        for (String tableName : resolvedTableNames) {
            // Names are lowercased with Locale.US so the lookup does not shift with the device
            // locale; a Turkish locale, for example, lowercases "I" to a dotless i. An unknown
            // name throws right away, not when the data is first observed.
            if (!tracker.a.containsKey(tableName.toLowerCase(Locale.US))) {
                throw new IllegalArgumentException("There is no table with name ".concat(String.valueOf(tableName)));
            }
        }
        return new RoomTrackingLiveData<>(container.b, container, computeFunction, resolvedTableNames);
    }

    @Override
    public List<EncryptedTicket> queryTicketData(final SupportSQLiteQuery query) {
        __db.h();
        final Cursor _cursor = DBUtil.a(__db, query, false);
        try {
            List<EncryptedTicket> _resultList;
            // The list is sized to the row count up front. No rows gives an empty list, never
            // null.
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

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * getColumnIndex returns -1 for a column the query did not select, so a query may select a
     * subset. A missing _id or version reads as 0, and a missing or NULL string reads as null. A
     * row read with _id 0 and then inserted gets a new rowid because of nullif.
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
