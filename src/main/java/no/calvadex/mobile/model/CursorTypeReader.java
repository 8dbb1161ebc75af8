/*
 * Reads the type column of every cursor row into an int array in row order, using
 * PaymentReference.readType, and leaves the cursor back on the row it started on.
 */
package no.calvadex.mobile.model;

import android.database.Cursor;

/**
 * Read all types off a cursor
 */
public final class CursorTypeReader
{
    public final Cursor cursor;
    private final long id;

    public CursorTypeReader(final Cursor cursor, final long id)
    {
        this.cursor = cursor;
        this.id = id;
    }

    public int[] readTypes()
    {
        final int[] qr = new int[cursor.getCount()];
        final int pos = cursor.getPosition();
        if (cursor.moveToFirst())
        {
            int i = 0;
            do
            {
                qr[i++] = PaymentReference.readType(cursor);
            }while (cursor.moveToNext());
        }

        // Puts the cursor back on the caller's row; for an empty cursor the loop is skipped and a
        // zero-length array is returned.
        cursor.moveToPosition(pos);
        return qr;
    }
}
