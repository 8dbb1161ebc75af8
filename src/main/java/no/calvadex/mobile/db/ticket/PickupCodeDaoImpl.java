/*
 * Implements PickupCodeDao on a RoomDatabase with prepared insert adapters, shared update
 * statements and delete statements built per call. Every public method runs its work in a database
 * transaction. insertWithProfiles and deleteWithProfiles call the single-purpose methods inside an
 * outer transaction, so the inner transactions nest and nothing is committed unless the outer one
 * is marked successful. Profiles point at their code through pickup_code_id, which
 * insertWithProfiles sets from the row id the code insert returns.
 */
package no.calvadex.mobile.db.ticket;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.db.TypeConverters;
import no.calvadex.mobile.model.room.PickupCode;
import no.calvadex.mobile.model.room.PickupCodeProfile;
import no.calvadex.mobile.model.room.PickupCodeWrapper;

public final class PickupCodeDaoImpl implements PickupCodeDao
{
    private final RoomDatabase database;
    private final EntityInsertionAdapter<PickupCode> insertCodeAdapter;
    private final EntityInsertionAdapter<PickupCodeProfile> profileInsertAdapter;
    private final SharedSQLiteStatement cancelledUpdater;
    private final SharedSQLiteStatement pickedUpUpdater;
    private final SharedSQLiteStatement resetUpdater;
    /**
     * Converts order type, zone type and the zone list to column values while binding a
     * PickupCode.
     */
    private final TypeConverters converters = new TypeConverters();

    public PickupCodeDaoImpl(RoomDatabase database)
    {
        this.database = database;
        insertCodeAdapter = new EntityInsertionAdapter<PickupCode>(database)
        {
            @Override
            protected String createQuery()
            {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id, while a
                // nonzero id under INSERT OR REPLACE replaces the existing row with that _id.
                return "INSERT OR REPLACE INTO `pickup_codes` (`_id`,`pickup_code`,`picked_up`,`pickup_url`,`order_id`,`order_type`,`name`,`product_id`,`product_template_id`,`action_id`,`exclude_suggestion`,`purchased`,`cancelled`,`zone_type`,`from_zone`,`via_zone`,`to_zone`,`adjacent_zones`,`number_of_zones`,`valid_all_zones`,`zones`,`valid_area`,`price_text`,`payment_text`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PickupCode entity)
            {
                // Positions must follow the column order of the INSERT above; nullable strings are
                // bound as NULL when absent and booleans as 1 or 0.
                statement.bindLong(1, entity.id);

                if (entity.pickupCode == null)
                {
                    statement.bindNull(2);
                }
                else
                {
                    statement.bindString(2, entity.pickupCode);
                }
                statement.bindLong(3, entity.pickedUp);

                if (entity.pickupUrl == null)
                {
                    statement.bindNull(4);
                }
                else
                {
                    statement.bindString(4, entity.pickupUrl);
                }
                statement.bindLong(5, entity.orderId);
                // Order type and zone type are stored as the numeric codes TypeConverters returns
                // for them.
                statement.bindLong(6, converters.getOrderTypeCode(entity.orderType));

                if (entity.name == null)
                {
                    statement.bindNull(7);
                }
                else
                {
                    statement.bindString(7, entity.name);
                }
                statement.bindLong(8, entity.productId);
                statement.bindLong(9, entity.productTemplateId);
                statement.bindLong(10, entity.actionId);
                statement.bindLong(11, entity.excludeSuggestion ? 1 : 0);
                statement.bindLong(12, entity.purchased);
                statement.bindLong(13, entity.cancelled);
                statement.bindLong(14, converters.getZoneTypeCode(entity.zoneType));

                if (entity.fromZone == null)
                {
                    statement.bindNull(15);
                }
                else
                {
                    statement.bindString(15, entity.fromZone);
                }

                if (entity.viaZone == null)
                {
                    statement.bindNull(16);
                }
                else
                {
                    statement.bindString(16, entity.viaZone);
                }

                if (entity.toZone == null)
                {
                    statement.bindNull(17);
                }
                else
                {
                    statement.bindString(17, entity.toZone);
                }
                statement.bindLong(18, entity.adjacentZones ? 1 : 0);

                statement.bindLong(19, entity.numberOfZones);
                statement.bindLong(20, entity.validAllZones ? 1 : 0);

                // The zone list is joined into one string by TypeConverters.joinPipeList, and a
                // null result is stored as NULL.
                String zones = converters.joinPipeList(entity.zones);
                if (zones == null)
                {
                    statement.bindNull(21);
                }
                else
                {
                    statement.bindString(21, zones);
                }

                if (entity.validArea == null)
                {
                    statement.bindNull(22);
                }
                else
                {
                    statement.bindString(22, entity.validArea);
                }

                if (entity.priceText == null)
                {
                    statement.bindNull(23);
                }
                else
                {
                    statement.bindString(23, entity.priceText);
                }

                if (entity.paymentText == null)
                {
                    statement.bindNull(24);
                }
                else
                {
                    statement.bindString(24, entity.paymentText);
                }
            }
        };

        profileInsertAdapter = new EntityInsertionAdapter<PickupCodeProfile>(database)
        {
            @Override
            protected String createQuery()
            {
                // Same nullif rule as for codes: a profile with id 0 gets a new row id, a nonzero
                // id replaces that row.
                return "INSERT OR REPLACE INTO `pickup_code_profiles` (`_id`,`pickup_code_id`,`profile_id`,`count`,`product_id`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PickupCodeProfile entity)
            {
                statement.bindLong(1, entity.id);
                statement.bindLong(2, entity.pickupCodeId);
                statement.bindLong(3, entity.profileId);
                statement.bindLong(4, entity.count);
                statement.bindLong(5, entity.productId);
            }
        };

        // Each SharedSQLiteStatement compiles its SQL once and hands out the statement through
        // acquire, so each acquire must be matched by release.
        cancelledUpdater = new SharedSQLiteStatement(database)
        {
            @Override
            protected String createQuery()
            {
                return "UPDATE pickup_codes SET cancelled = ? WHERE order_id = ?";
            }
        };
        pickedUpUpdater = new SharedSQLiteStatement(database)
        {
            @Override
            protected String createQuery()
            {
                return "UPDATE pickup_codes SET picked_up = ? WHERE order_id = ?";
            }
        };
        resetUpdater = new SharedSQLiteStatement(database)
        {
            @Override
            protected String createQuery()
            {
                return "UPDATE pickup_codes SET cancelled = 0, picked_up = 0 WHERE order_id = ?";
            }
        };
    }

    @Override
    public long insert(PickupCode pickupCode)
    {
        // Returns the row id of the inserted or replaced code; the transaction is marked
        // successful only after the insert returns, and otherwise endTransaction in finally rolls
        // it back.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try
        {
            final long _result = insertCodeAdapter.insertAndReturnId(pickupCode);
            database.setTransactionSuccessful();
            return _result;
        }
        finally
        {
            database.endTransaction();
        }
    }

    @Override
    public void insertProfiles(Collection<PickupCodeProfile> profiles)
    {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try
        {
            profileInsertAdapter.insert(profiles);
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    @Override
    public void insertWithProfiles(PickupCodeWrapper pcw)
    {
        // Old profiles are deleted before the code is written because the code's id may change. A
        // new code with id 0 gets a fresh row id, say 57, and every profile is given pickupCodeId
        // 57 before insertion; for an existing code with id 12, the profiles linked to 12 are
        // replaced by the wrapper's profiles.
        database.beginTransaction();
        try
        {
            // replace the old profiles and link the new ones to the code's new row id
            deleteProfilesByCodeIds(new int[] { pcw.pickupCode.id });
            int id = (int) insert(pcw.pickupCode);
            // The stored key is written back into the wrapper's code so the caller sees the row
            // id.
            pcw.pickupCode.id = id;
            for (PickupCodeProfile profile : pcw.getProfiles())
            {
                profile.pickupCodeId = id;
            }
            insertProfiles(pcw.getProfiles());
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    @Override
    public void deleteWithProfiles(int[] pickupCodePrimaryKeys)
    {
        database.beginTransaction();
        try
        {
            // Codes and their profiles are removed inside one outer transaction, so either both
            // deletes take effect or neither does.
            deleteByIds(pickupCodePrimaryKeys);
            deleteProfilesByCodeIds(pickupCodePrimaryKeys);
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    @Override
    public void setCancelled(long orderId, long cancelled)
    {
        database.assertNotSuspendingTransaction();
        // Arguments are bound before the transaction begins: position 1 is the new cancelled value
        // and position 2 the order id, matching the SET and WHERE placeholders, and every code
        // with that order_id is updated.
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = cancelledUpdater.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, cancelled);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, orderId);
        database.beginTransaction();
        try
        {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
            // The statement goes back to cancelledUpdater after the transaction ends, also when
            // the update threw.
            cancelledUpdater.release(_stmt);
        }
    }

    @Override
    public void setPickedUp(long orderId, long pickedUp)
    {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = pickedUpUpdater.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, pickedUp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, orderId);
        database.beginTransaction();
        try
        {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
            pickedUpUpdater.release(_stmt);
        }
    }

    @Override
    public void resetOrderStatus(long orderId)
    {
        // Clears both cancelled and picked_up to 0 for every code of the order in one statement.
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = resetUpdater.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, orderId);
        database.beginTransaction();
        try
        {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
            resetUpdater.release(_stmt);
        }
    }

    @Override
    public void deleteProfilesByCodeIds(int[] pickupCodePrimaryKeys)
    {
        database.assertNotSuspendingTransaction();
        // Builds one placeholder per key, so keys [3, 7] give IN (?,?) bound to 3 and 7; because
        // the count varies, the statement is compiled on each call instead of being shared.
        StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM pickup_code_profiles WHERE pickup_code_id IN (");
        final int _inputSize = pickupCodePrimaryKeys.length;
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        for (int _item : pickupCodePrimaryKeys)
        {
            _stmt.bindLong(_argIndex, _item);
                    _argIndex ++;
        }
        database.beginTransaction();
        try
        {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    @Override
    public void deleteByIds(int[] pickupCodePrimaryKeys)
    {
        database.assertNotSuspendingTransaction();
        // Built the same way as deleteProfilesByCodeIds but against pickup_codes._id; matching
        // profiles stay in place unless deleteWithProfiles is used.
        StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM pickup_codes WHERE _id IN (");
        final int _inputSize = pickupCodePrimaryKeys.length;
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        for (int _item : pickupCodePrimaryKeys)
        {
            _stmt.bindLong(_argIndex, _item);
                    _argIndex ++;
        }
        database.beginTransaction();
        try
        {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Lists no converter classes because conversions go through the converters field created in
     * this class.
     */
    public static List<Class<?>> getRequiredConverters()
    {
        return Collections.emptyList();
    }
}
