/*
 * Reports whether the device has an NFC adapter that is switched on; a missing service or adapter
 * counts as disabled.
 */
package no.calvadex.mobile.util;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

public final class NfcUtils {
    public static boolean isNfcEnabled(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager != null ? manager.getDefaultAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

}
