/*
 * Holds a price in cents and an optional discounted price in cents. It is read from a database
 * Cursor, or moved between components as a Parcelable. equals and hashCode compare both amounts,
 * and a null discount counts as different from 0.
 */
package no.calvadex.mobile.model.cache.data.products;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class PriceDef implements Parcelable
{
    public static final Companion companion = new Companion();

    private static final String CLASS_NAME = PriceDef.class.getName();

    final int priceCent;
    final Integer discountPriceCent;

    public PriceDef(int priceCent, Integer discountPriceCent)
    {
        this.priceCent = priceCent;
        this.discountPriceCent = discountPriceCent;
    }

    public PriceDef(Cursor c) {
        Intrinsics.checkNotNullParameter(c, "c");

        // Both columns must be in the cursor's result set, and the cursor must be on a row.
        priceCent = c.getInt(c.getColumnIndex("price_cent"));
        // An SQL NULL in discount_price_cent becomes a null discount, not 0.
        discountPriceCent = c.isNull(c.getColumnIndex("discount_price_cent")) ? null : Integer.valueOf(c.getInt(c.getColumnIndex("discount_price_cent")));
    }

    @Override
    public final int describeContents() { return 0; }

    public final static class Companion
    {
        private Companion() {}
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof PriceDef)) return false;

        PriceDef priceDef = (PriceDef)o;

        if (priceCent != priceDef.priceCent) return false;
        if (!Intrinsics.areEqual(discountPriceCent, priceDef.discountPriceCent)) return false;

        return true;
    }

    @Override
    public final int hashCode()
    {
        int result = priceCent;
        result = 31 * result + (discountPriceCent != null ? discountPriceCent.hashCode() : 0);

        return result;
    }

    @Override
    public final String toString()
    {
        return "PriceDef(priceCent=" + priceCent + ", discountPriceCent=" + discountPriceCent + ")";
    }

    public static final String getClassName()
    {
        return CLASS_NAME;
    }

    @Override
    public final void writeToParcel(final Parcel out, int flags)
    {
        Intrinsics.checkNotNullParameter(out, "out");

        out.writeInt(priceCent);
        // A flag int comes before the discount so that null and 0 can be told apart. 3500 with no
        // discount writes [3500, 0]; 3500 with 2800 writes [3500, 1, 2800].
        if (discountPriceCent == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(1);
            out.writeInt(discountPriceCent);
        }
    }

    public final static Parcelable.Creator<PriceDef> CREATOR =
            new Parcelable.Creator<PriceDef>() {
                @Override
                public PriceDef createFromParcel(Parcel parcel) {
                    Intrinsics.checkNotNullParameter(parcel, "parcel");
                    // Java evaluates arguments left to right, so the reads come in write order:
                    // price, then flag, then discount only if the flag is not 0.
                    return new PriceDef(parcel.readInt(), parcel.readInt() == 0 ? null : Integer.valueOf(parcel.readInt()));
                }

                @Override
                public PriceDef[] newArray(int size) {
                    return new PriceDef[size];
                }
            };
}
