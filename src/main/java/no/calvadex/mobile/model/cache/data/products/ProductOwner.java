/*
 * Holds a product owner's id, name and Base64-encoded terms of use, read from a cursor row or from
 * the owner sub-bundle that Product.toBundle writes under keys "1" to "3". Equality and hash are
 * by owner id alone.
 */
package no.calvadex.mobile.model.cache.data.products;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.Charset;

public class ProductOwner {

    public static final String TAG = ProductOwner.class.getName();

    public final int ownerId;
    public final String name;
    String termsOfUse;

    public ProductOwner(Cursor cursor) {
        ownerId = cursor.getInt(cursor.getColumnIndex("owner_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        termsOfUse = cursor.getString(cursor.getColumnIndex("terms_of_use"));
    }

    public ProductOwner(Bundle b) {
        ownerId = b.getInt("1");
        name = b.getString("2", "");
        termsOfUse = b.getString("3");
    }

    /**
     * Decodes the stored text with Base64 NO_WRAP and reads the bytes as UTF-8; input that is not
     * valid Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public final String getTermsOfUse() {
        // Stored Base64-encoded
        byte[] bytes = Base64.decode(termsOfUse, Base64.NO_WRAP);
        return new String(bytes, Charset.forName("UTF-8"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductOwner that = (ProductOwner) o;

        return ownerId == that.ownerId;

    }

    @Override
    public int hashCode() {
        return ownerId;
    }
}
