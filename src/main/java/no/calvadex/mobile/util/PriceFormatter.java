package no.calvadex.mobile.util;

import android.content.Context;

import no.akt.aktbillett.R;

public final class PriceFormatter {
    /**
     * Formats a price given in cents; a zero price is shown as "-".
     */
    public static String formatPrice(int price, Context context) {
        if (price == 0) {
            return "-";
        } else {
            return formatPriceWithCents(price, context);
        }
    }

    /**
     * Formats a price given in cents, showing decimals only when the cents part is non-zero.
     */
    public static String formatPriceWithCents(int price, Context context) {
        // Prices are in cents: 1250 formats as 12.50 with no suffix, and 1200 as 12 followed by
        // the price_def string.
        if (price % 100 > 0) {
            return NumberFormats.getDecimalFormat().format(price / 100.);
        } else {
            return NumberFormats.getIntegerFormat().format(price / 100.) + context.getString(R.string.price_def);
        }
    }

    public static int toIntExact(long value) {
        // Throws for values outside the int range, e.g. 2147483648, instead of letting the cast
        // wrap.
        if ((int) value != value) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }
}
