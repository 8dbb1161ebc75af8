package no.calvadex.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import no.calvadex.mobile.util.Locales;

/**
 * Provides an abstract way to implement receiving events on connectivity change.
 */
public abstract class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Overwritten on every broadcast, so subclasses should read it only from within
     * onConnectivityChanged.
     */
    protected Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        // Other actions are ignored. The state comes from Locales.isOnline at receive time, not
        // from the intent's extras.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean newState = Locales.isNetworkConnected(context);
            onConnectivityChanged(newState);
        }
    }

    /**
     * Called when the connectivity has changed.
     * @param isOnline whether device is online.
     */
    protected abstract void onConnectivityChanged(boolean isOnline);

}
