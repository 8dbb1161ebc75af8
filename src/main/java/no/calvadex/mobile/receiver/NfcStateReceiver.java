/*
 * Base receiver that calls onNfcStateChanged only when the NFC adapter has fully switched off or
 * on, ignoring the turning-on and turning-off states, and keeps the latest receiving context for
 * subclasses.
 */
package no.calvadex.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

public abstract class NfcStateReceiver extends BroadcastReceiver {

    protected Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();

        if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
            // A missing state extra defaults to STATE_OFF, so such a broadcast still counts as a
            // change.
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            if (state == NfcAdapter.STATE_OFF || state == NfcAdapter.STATE_ON) {
                onNfcStateChanged();
            }
        }
    }

    protected abstract void onNfcStateChanged();
}
