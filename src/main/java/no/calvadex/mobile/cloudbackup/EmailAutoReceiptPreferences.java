/*
 * Reads and writes the auto-receipt setting as a string under Email.AutoReceiptV2; it reads as
 * null until something stores it.
 */
package no.calvadex.mobile.cloudbackup;

import android.content.Context;

public final class EmailAutoReceiptPreferences extends BasePreferences {
    public static String getAutoReceipt(final Context context) {
        return getString2("Email.AutoReceiptV2", context);
    }

    public static void setAutoReceipt(final String autoReceive, final Context context) {
        putString2("Email.AutoReceiptV2", autoReceive, context);
    }
}
