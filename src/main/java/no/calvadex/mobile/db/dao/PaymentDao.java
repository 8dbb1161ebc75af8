package no.calvadex.mobile.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.db.query.TicketFilter;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.CursorTypeReader;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.util.AesCipher;

/**
 * The local payment references in table payment_ref (created by DatabaseCallback): type, text,
 * custom_name, expiration and last_used (epoch seconds) and the encrypted reference ref_enc.
 */
public final class PaymentDao
{
    private static final String COLUMNS = "_id, type, text, custom_name, expiration, ref_enc, last_used";

    private PaymentDao()
    {
    }

    /** Number of references matching the filter. */
    public static int countPayments(final Context context, final TicketFilter filter)
    {
        synchronized (BaseDao.class)
        {
            final SupportSQLiteDatabase db = AppDatabase.Companion.getReadableDatabase(context);
            final List<String> args = new ArrayList<>();
            final StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM payment_ref WHERE 1=1");
            filter.appendWhere(sql, args);
            final Cursor c = SqlUtils.Companion.rawQuery(db, sql.toString(), args.toArray(new String[0]));
            try
            {
                return c.moveToFirst() ? c.getInt(0) : 0;
            }
            finally
            {
                c.close();
            }
        }
    }

    /**
     * Stores the reference: the row with its id, else the row holding the same reference of the same
     * type, is updated; otherwise a row is added. Returns whether a row was written.
     */
    public static boolean savePayment(final Context context, final PaymentReference reference)
    {
        synchronized (BaseDao.class)
        {
            try
            {
                final SupportSQLiteDatabase db = AppDatabase.Companion.getWritableDatabase(context);
                final int type = reference.paymentMethod.getMethodId();
                Long id = reference.id;
                if (id == null)
                {
                    id = findByReference(db, type, reference.reference);
                }
                final ContentValues values = new ContentValues(6);
                values.put("type", type);
                values.put("text", reference.agreementText);
                values.put("custom_name", reference.customName);
                values.put("expiration", reference.expiration / 1000);
                values.put("ref_enc", AesCipher.Companion.encrypt(reference.reference).trim());
                values.put("last_used", reference.lastUsed / 1000);
                if (id != null && db.update("payment_ref", 5, values, "_id=?", new Object[] { id }) > 0)
                {
                    reference.id = id;
                    return true;
                }
                final long rowId = SqlUtils.Companion.insertRow(db, "payment_ref", values);
                if (rowId < 0)
                {
                    return false;
                }
                reference.id = rowId;
                return true;
            }
            catch (RuntimeException e)
            {
                throw new CodeException(e, 5014);
            }
        }
    }

    /**
     * The references matching the filter, most recently used first, at most filter.maxRows of them.
     * The caller closes the cursor. Uses the open database, so a handle must have been opened
     * before (as the payment type cache lookup does).
     */
    public static CursorTypeReader queryPayments(final TicketFilter filter, final PaymentTypeCache paymentTypes)
    {
        SupportSQLiteDatabase db = AppDatabase.getReadableDatabase();
        if (db == null || !db.isOpen())
        {
            db = AppDatabase.getWritableDatabase();
        }
        if (db == null)
        {
            throw new IllegalStateException("database not open");
        }
        final List<String> args = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM payment_ref WHERE 1=1");
        filter.appendWhere(sql, args);
        sql.append(" ORDER BY last_used DESC, _id DESC");
        if (filter.maxRows != null)
        {
            sql.append(" LIMIT ").append(filter.maxRows.intValue());
        }
        final Cursor c = SqlUtils.Companion.rawQuery(db, sql.toString(), args.toArray(new String[0]));
        return new CursorTypeReader(c, System.currentTimeMillis());
    }

    /** Removes the stored reference (its row, else the row holding the same reference of the same type). */
    public static void deletePayment(final Context context, final PaymentReference reference)
    {
        synchronized (BaseDao.class)
        {
            final SupportSQLiteDatabase db = AppDatabase.Companion.getWritableDatabase(context);
            Long id = reference.id;
            if (id == null)
            {
                id = findByReference(db, reference.paymentMethod.getMethodId(), reference.reference);
            }
            if (id != null)
            {
                db.delete("payment_ref", "_id=?", new Object[] { id });
            }
        }
    }

    /** The id of the row of the given type whose decrypted reference equals the given one, or null. */
    private static Long findByReference(final SupportSQLiteDatabase db, final int type, final String reference)
    {
        if (reference == null)
        {
            return null;
        }
        final Cursor c = SqlUtils.Companion.rawQuery(db, "SELECT _id, ref_enc FROM payment_ref WHERE type=?", String.valueOf(type));
        try
        {
            while (c.moveToNext())
            {
                if (reference.equals(AesCipher.Companion.decrypt(c.getString(1))))
                {
                    return c.getLong(0);
                }
            }
            return null;
        }
        finally
        {
            c.close();
        }
    }
}
