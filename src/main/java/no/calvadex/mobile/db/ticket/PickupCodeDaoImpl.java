package no.calvadex.mobile.db.ticket;

import androidx.room.aa;
import androidx.room.g;
import androidx.room.t;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.db.TypeConverters;
import no.calvadex.mobile.model.room.PickupCode;
import no.calvadex.mobile.model.room.PickupCodeProfile;
import no.calvadex.mobile.model.room.PickupCodeWrapper;

/**
 * Writes pickup codes and their profiles; every public write runs its statement between
 * database.i() and database.j(), and database.k() is reached only when the statement did not
 * throw.
 */
public final class PickupCodeDaoImpl implements PickupCodeDao
{
    private final t database;
    private final g<PickupCode> insertCodeAdapter;
    private final g<PickupCodeProfile> profileInsertAdapter;
    private final aa cancelledUpdater;
    private final aa pickedUpUpdater;
    private final aa resetUpdater;
    /**
     * Supplies the stored forms of orderType, zoneType and zones.
     */
    private final TypeConverters converters = new TypeConverters();

    public PickupCodeDaoImpl(t database)
    {
        this.database = database;
        insertCodeAdapter = new g<PickupCode>(database)
        {
            @Override
            public String a()
            {
                // nullif(?, 0) writes an id of 0 as NULL, and INSERT OR REPLACE drops any existing
                // row that conflicts with the new one before inserting.
                return "INSERT OR REPLACE INTO `pickup_codes` (`_id`,`pickup_code`,`picked_up`,`pickup_url`,`order_id`,`order_type`,`name`,`product_id`,`product_template_id`,`action_id`,`exclude_suggestion`,`purchased`,`cancelled`,`zone_type`,`from_zone`,`via_zone`,`to_zone`,`adjacent_zones`,`number_of_zones`,`valid_all_zones`,`zones`,`valid_area`,`price_text`,`payment_text`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void a(androidx.i.a.f statement, PickupCode entity)
            {
                // Positions 1 to 24 follow the column list above; each nullable field takes the
                // one-argument call when it is null.
                statement.a(1, entity.id);

                if (entity.pickupCode == null)
                {
                    statement.a(2);
                }
                else
                {
                    statement.a(2, entity.pickupCode);
                }
                statement.a(3, entity.pickedUp);

                if (entity.pickupUrl == null)
                {
                    statement.a(4);
                }
                else
                {
                    statement.a(4, entity.pickupUrl);
                }
                statement.a(5, entity.orderId);
                // Order type and zone type are stored as their converter codes, not as the
                // objects.
                statement.a(6, converters.getOrderTypeCode(entity.orderType));

                if (entity.name == null)
                {
                    statement.a(7);
                }
                else
                {
                    statement.a(7, entity.name);
                }
                statement.a(8, entity.productId);
                statement.a(9, entity.productTemplateId);
                statement.a(10, entity.actionId);
                // Booleans are stored as 1 or 0.
                statement.a(11, entity.excludeSuggestion ? 1 : 0);
                statement.a(12, entity.purchased);
                statement.a(13, entity.cancelled);
                statement.a(14, converters.getZoneTypeCode(entity.zoneType));

                if (entity.fromZone == null)
                {
                    statement.a(15);
                }
                else
                {
                    statement.a(15, entity.fromZone);
                }

                if (entity.viaZone == null)
                {
                    statement.a(16);
                }
                else
                {
                    statement.a(16, entity.viaZone);
                }

                if (entity.toZone == null)
                {
                    statement.a(17);
                }
                else
                {
                    statement.a(17, entity.toZone);
                }
                statement.a(18, entity.adjacentZones ? 1 : 0);

                statement.a(19, entity.numberOfZones);
                statement.a(20, entity.validAllZones ? 1 : 0);

                // The zones list is stored as the single string joinPipeList returns; a null
                // result goes down the null path.
                String zones = converters.joinPipeList(entity.zones);
                if (zones == null)
                {
                    statement.a(21);
                }
                else
                {
                    statement.a(21, zones);
                }

                if (entity.validArea == null)
                {
                    statement.a(22);
                }
                else
                {
                    statement.a(22, entity.validArea);
                }

                if (entity.priceText == null)
                {
                    statement.a(23);
                }
                else
                {
                    statement.a(23, entity.priceText);
                }

                if (entity.paymentText == null)
                {
                    statement.a(24);
                }
                else
                {
                    statement.a(24, entity.paymentText);
                }
            }
        };

        profileInsertAdapter = new g<PickupCodeProfile>(database)
        {
            @Override
            public String a()
            {
                // Same nullif rule as for codes: a profile id of 0 is written as NULL.
                return "INSERT OR REPLACE INTO `pickup_code_profiles` (`_id`,`pickup_code_id`,`profile_id`,`count`,`product_id`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void a(androidx.i.a.f statement, PickupCodeProfile entity)
            {
                statement.a(1, entity.id);
                statement.a(2, entity.pickupCodeId);
                statement.a(3, entity.profileId);
                statement.a(4, entity.count);
                statement.a(5, entity.productId);
            }
        };

        cancelledUpdater = new aa(database)
        {
            @Override
            public String a()
            {
                // Each updater matches by order_id, so all codes of one order are changed at once.
                return "UPDATE pickup_codes SET cancelled = ? WHERE order_id = ?";
            }
        };
        pickedUpUpdater = new aa(database)
        {
            @Override
            public String a()
            {
                return "UPDATE pickup_codes SET picked_up = ? WHERE order_id = ?";
            }
        };
        resetUpdater = new aa(database)
        {
            @Override
            public String a()
            {
                // Clears both flags for the order in one statement.
                return "UPDATE pickup_codes SET cancelled = 0, picked_up = 0 WHERE order_id = ?";
            }
        };
    }

    @Override
    public long insert(PickupCode pickupCode)
    {
        database.h();
        database.i();
        try
        {
            // This return value becomes the code's id in insertWithProfiles.
            final long _result = insertCodeAdapter.b(pickupCode);
            database.k();
            return _result;
        }
        finally
        {
            database.j();
        }
    }

    @Override
    public void insertProfiles(Collection<PickupCodeProfile> profiles)
    {
        database.h();
        database.i();
        try
        {
            // All profiles are written within one i()/j() pair, so k() is reached only if none
            // threw.
            profileInsertAdapter.a(profiles);
            database.k();
        }
        finally
        {
            database.j();
        }
    }

    @Override
    public void insertWithProfiles(PickupCodeWrapper pcw)
    {
        // The delete, the code insert and the profile insert all run inside this method's i() and
        // j(), and k() is reached only if all three completed.
        database.i();
        try
        {
            // replace the old profiles and link the new ones to the code's new row id
            deleteProfilesByCodeIds(new int[] { pcw.pickupCode.id });
            // The value insert returns replaces the code id before the profiles are linked; the
            // cast keeps only the low 32 bits, so the id must fit in an int.
            int id = (int) insert(pcw.pickupCode);
            pcw.pickupCode.id = id;
            for (PickupCodeProfile profile : pcw.profiles)
            {
                // Every profile is pointed at the id just returned, overwriting any pickupCodeId
                // it carried.
                profile.pickupCodeId = id;
            }
            insertProfiles(pcw.profiles);
            database.k();
        }
        finally
        {
            database.j();
        }
    }

    @Override
    public void deleteWithProfiles(int[] pickupCodePrimaryKeys)
    {
        database.i();
        try
        {
            // Codes and their profiles are removed by the same primary keys within one i()/j()
            // pair.
            deleteByIds(pickupCodePrimaryKeys);
            deleteProfilesByCodeIds(pickupCodePrimaryKeys);
            database.k();
        }
        finally
        {
            database.j();
        }
    }

    @Override
    public void setCancelled(long orderId, long cancelled)
    {
        database.h();
        final androidx.i.a.f _stmt = cancelledUpdater.b();
        int _argIndex = 1;
        // Position 1 is the new cancelled value and 2 the order id, matching the order of the
        // placeholders in the SQL.
        _stmt.a(_argIndex, cancelled);
        _argIndex = 2;
        _stmt.a(_argIndex, orderId);
        database.i();
        try
        {
            _stmt.b();
            database.k();
        }
        finally
        {
            database.j();
            // The statement is passed back to the updater in finally, after j(), whether or not
            // the update threw.
            cancelledUpdater.a(_stmt);
        }
    }

    @Override
    public void setPickedUp(long orderId, long pickedUp)
    {
        database.h();
        final androidx.i.a.f _stmt = pickedUpUpdater.b();
        int _argIndex = 1;
        _stmt.a(_argIndex, pickedUp);
        _argIndex = 2;
        _stmt.a(_argIndex, orderId);
        database.i();
        try
        {
            _stmt.b();
            database.k();
        }
        finally
        {
            database.j();
            pickedUpUpdater.a(_stmt);
        }
    }

    @Override
    public void resetOrderStatus(long orderId)
    {
        database.h();
        final androidx.i.a.f _stmt = resetUpdater.b();
        int _argIndex = 1;
        _stmt.a(_argIndex, orderId);
        database.i();
        try
        {
            _stmt.b();
            database.k();
        }
        finally
        {
            database.j();
            resetUpdater.a(_stmt);
        }
    }

    @Override
    public void deleteProfilesByCodeIds(int[] pickupCodePrimaryKeys)
    {
        database.h();
        StringBuilder _stringBuilder = androidx.room.c.e.a();
        _stringBuilder.append("DELETE FROM pickup_code_profiles WHERE pickup_code_id IN (");
        final int _inputSize = pickupCodePrimaryKeys.length;
        // One placeholder per key, so the loop below must fill positions 1 up to the array length.
        androidx.room.c.e.a(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final androidx.i.a.f _stmt = database.a(_sql);
        int _argIndex = 1;
        for (int _item : pickupCodePrimaryKeys)
        {
            _stmt.a(_argIndex, _item);
                    _argIndex ++;
        }
        database.i();
        try
        {
            _stmt.b();
            database.k();
        }
        finally
        {
            database.j();
        }
    }

    @Override
    public void deleteByIds(int[] pickupCodePrimaryKeys)
    {
        database.h();
        StringBuilder _stringBuilder = androidx.room.c.e.a();
        _stringBuilder.append("DELETE FROM pickup_codes WHERE _id IN (");
        final int _inputSize = pickupCodePrimaryKeys.length;
        androidx.room.c.e.a(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final androidx.i.a.f _stmt = database.a(_sql);
        int _argIndex = 1;
        for (int _item : pickupCodePrimaryKeys)
        {
            _stmt.a(_argIndex, _item);
                    _argIndex ++;
        }
        database.i();
        try
        {
            _stmt.b();
            database.k();
        }
        finally
        {
            database.j();
        }
    }

    /**
     * No extra type converters are declared for this DAO.
     */
    public static List<Class<?>> getRequiredConverters()
    {
        return Collections.emptyList();
    }
}
