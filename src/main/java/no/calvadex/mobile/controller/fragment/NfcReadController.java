/*
 * Switches NFC foreground dispatch for the fragment's activity on or off as the fragment's
 * lifecycle, the NFC adapter state and network connectivity change, and tells the fragment which
 * way it went. onCreate gets the default adapter, a PendingIntent for the given intent and two
 * receivers. onResume registers the receivers and onStop unregisters them. Both of those, and
 * every broadcast, run updateForegroundDispatch. Dispatch is enabled only while resumed is true,
 * NFC is on and the network is connected. The fragment then gets onActivityResult with 4071 after
 * enabling, or 4072 after disabling.
 */
package no.calvadex.mobile.controller.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import no.calvadex.mobile.receiver.ConnectivityChangeReceiver;
import no.calvadex.mobile.receiver.NfcStateReceiver;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.NfcUtils;

public final class NfcReadController extends BaseFragmentController {
    /**
     * Stays null when the permission check fails or getDefaultAdapter finds no adapter, and then
     * updateForegroundDispatch returns at once.
     */
    private NfcAdapter nfcAdapter;

    private PendingIntent pendingIntent;
    private final Intent intent;
    /**
     * Gate for enabling dispatch. onCreate and onResume set it to true, and onStop sets it to
     * false.
     */
    private boolean resumed;
    private ConnectivityChangeReceiver networkReceiver;
    private NfcStateReceiver nfcStateReceiver;

    public NfcReadController(Fragment fragment, Intent intent) {
        super(fragment);
        // The flag is added to the caller's Intent object itself before it is stored for the
        // PendingIntent.
        intent.addFlags(0x20000000);
        this.intent = intent;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        this.resumed = true;
        // Any result other than 0 returns early and leaves the adapter, the pending intent and
        // both receivers null.
        if (ActivityCompat.checkSelfPermission(fragment.getActivity(), "android.permission.NFC") != 0) {
            return;
        }
        nfcAdapter = NfcAdapter.getDefaultAdapter(fragment.getActivity());
        // From Android 12 (S) a PendingIntent must state its mutability. FLAG_MUTABLE lets the
        // system add the tag extras when it delivers a dispatched tag.
        pendingIntent = PendingIntent.getActivity(fragment.getActivity(), 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Neither receiver uses its event data; each one re-checks the current state through
        // updateForegroundDispatch.
        networkReceiver = new ConnectivityChangeReceiver() {
            @Override
            public void onConnectivityChanged(boolean isConnected) {
                updateForegroundDispatch();
            }
        };
        nfcStateReceiver = new NfcStateReceiver() {
            @Override
            public final void onNfcStateChanged() {
                NfcReadController.this.updateForegroundDispatch();
            }
        };
    }

    @Override
    public final void onResume() {
        this.resumed = true;
        this.registerReceiver(this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.registerReceiver(this.nfcStateReceiver, new IntentFilter("android.nfc.action.ADAPTER_STATE_CHANGED"));
        this.updateForegroundDispatch();
        super.onResume();
    }

    @Override
    public final void onStop() {
        // Cleared first so that the updateForegroundDispatch call at the end of onStop takes the
        // disable branch.
        this.resumed = false;
        if (this.networkReceiver != null) {
            // An IllegalArgumentException from unregistering is ignored, so onStop still completes
            // when a receiver is not registered.
            try {
                this.unregisterReceiver(this.networkReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (this.nfcStateReceiver != null) {
            try {
                this.unregisterReceiver(this.nfcStateReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        this.updateForegroundDispatch();
        super.onStop();
    }

    /**
     * Re-evaluates the three conditions on every call, so repeated broadcasts send repeated
     * results. For example, when resumed with NFC on but no network, dispatch is disabled and the
     * fragment receives 4072. If enabling throws, the failure is only logged and 4071 is not sent.
     */
    final void updateForegroundDispatch() {
        if (this.nfcAdapter == null) {
            return;
        }
        if (this.resumed && NfcUtils.isNfcEnabled(this.getContext()) && Locales.isNetworkConnected(this.getContext())) {
            try {
                this.nfcAdapter.enableForegroundDispatch(fragment.getActivity(), this.pendingIntent, null, null);
                Logger.logInfo("ReadTravelCardController", "NFC enabled");
                fragment.onActivityResult(4071, Activity.RESULT_OK, new Intent());
            } catch (Exception localException) {
                Logger.logThrowable("ReadTravelCardController", "Enabling NFC failed", localException);
            }
        } else {
            NfcAdapter adapter = this.nfcAdapter;
            if (adapter == null) {
                return;
            }
            try {
                adapter.disableForegroundDispatch(fragment.getActivity());
                Logger.logInfo("ReadTravelCardController", "NFC disabled");
            } catch (Exception localException) {
                Logger.logThrowable("ReadTravelCardController", "Disabling NFC failed", localException);
            }
            // Sent even when disableForegroundDispatch threw, so the fragment always hears about
            // the disable path once an adapter exists.
            fragment.onActivityResult(4072, Activity.RESULT_OK, new Intent());
        }
    }
}
