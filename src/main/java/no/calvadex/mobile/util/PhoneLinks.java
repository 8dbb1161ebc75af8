/*
 * Builds a tel: Uri from the pretty-printed owner number by removing spaces, so "12 34" becomes
 * tel:1234.
 */
package no.calvadex.mobile.util;

import android.content.Context;
import android.net.Uri;

import no.akt.aktbillett.R;

public final class PhoneLinks {
    public static Uri ownerCallUri(Context context) {
        return Uri.parse("tel:" + context.getString(R.string.owner_phone_number_pretty_format).replace(" ", ""));
    }
}
