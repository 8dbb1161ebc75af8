/*
 * Drives a ProgressStatusView, found by viewId in the fragment's root view, through the loading,
 * network-required and error states reported through the DialogCallbacks methods. It also replays
 * a request when connectivity comes back. onResult stores a NetworkRetryListener in retryCallback.
 * The connectivity receiver built in registerNetworkReceiver calls that listener when a connected
 * broadcast arrives while the fragment is added, which sends the request code and bundle back to
 * the fragment's onActivityResult. onProgress and onError clear retryCallback, so a reconnect can
 * only replay the latest network-required request. The receiver is created and registered in
 * onCreate, registered again in onResume and unregistered in onStop, so onCreate must run before
 * either of the other two.
 */
package no.calvadex.mobile.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;
import no.akt.aktbillett.R;
import no.calvadex.mobile.base.MaintenancePrefs;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.receiver.ConnectivityChangeReceiver;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.view.module.ProgressStatusView;

public final class NetworkRequiredController extends BaseFragmentController implements DialogCallbacks {

    /**
     * Filled by getContentView. It stays null while the fragment has no view, so each later call
     * tries the lookup again.
     */
    private ProgressStatusView contentView;
    /**
     * Assigned only in registerNetworkReceiver. onStop and onResume throw through Intrinsics if it
     * is still null.
     */
    private ConnectivityChangeReceiver networkReceiver;
    /**
     * Set by onResult and cleared by onProgress and onError. The receiver reads it through
     * getRetryCallback on every broadcast, so a replaced or cleared listener takes effect at once.
     */
    private NetworkRetryListener retryCallback;
    /**
     * May be null, in which case onError shows nothing at all.
     */
    private final ErrorMessageController errorMessageReader;

    /**
     * Resource id of the ProgressStatusView inside the fragment's root view.
     */
    private final int viewId;

    public NetworkRequiredController(Fragment fragment, ErrorMessageController errorMessageReader, int viewId) {
        super(fragment);
        this.errorMessageReader = errorMessageReader;
        this.viewId = viewId;
    }

    /**
     * Static accessor that the anonymous receiver uses to read the current listener at broadcast
     * time.
     */
    public static final NetworkRetryListener getRetryCallback(NetworkRequiredController controller) {
        return controller.retryCallback;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerNetworkReceiver();
    }

    public final void registerNetworkReceiver() {
        this.networkReceiver = new ConnectivityChangeReceiver() {
            @Override
            public final void onConnectivityChanged(boolean isConnected) {

                // Broadcasts that arrive while the fragment is not attached are ignored, so no
                // retry reaches a detached fragment.
                if (!fragment.isAdded()) {
                    return;
                }
                // Disconnect broadcasts do nothing, so the network-required state stays on screen
                // until connectivity returns or another callback changes the view.
                if (isConnected) {
                    NetworkRetryListener notifyContent = getRetryCallback(NetworkRequiredController.this);
                    if (notifyContent == null) {
                        return;
                    }
                    notifyContent.onConnectivityRestored();
                }
            }
        };

        // Goes through BaseFragmentController's registerReceiver, and onStop undoes it through the
        // matching unregisterReceiver.
        registerReceiver(this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public final void onProgress(int jobID) {
        // Dropping the listener keeps a reconnect during a new job from replaying an earlier
        // request.
        this.retryCallback = null;
        ProgressStatusView statusView = this.getContentView();
        if (statusView == null) {
            return;
        }
        // The view's groups are reset first, so the loading group is shown without leftovers from
        // an earlier state.
        statusView.resetGroups();
        Group progressGroup = (Group) statusView.findCachedViewById(no.calvadex.mobile.R.id.loading_group);
        progressGroup.setVisibility(View.VISIBLE);
        TextView progressSpinnerTxt = (TextView) statusView.findCachedViewById(no.calvadex.mobile.R.id.progress_spinner_txt);
        // jobID goes to setText(int), so it is treated as a string resource id and the text is
        // looked up; the number itself is not shown.
        progressSpinnerTxt.setText(jobID);
    }

    @Override
    public final void onDismiss() {
        ProgressStatusView statusView = this.getContentView();
        if (statusView == null) {
            return;
        }
        // retryCallback is left as it is, so a pending reconnect retry survives a dismiss.
        statusView.resetGroups();
    }

    @Override
    public final void onResult(final int requestCode, final Bundle bundle) {
        ProgressStatusView statusView = this.getContentView();
        if (statusView != null) {
            statusView.resetGroups();
        }
        // The listener captures requestCode and bundle. On reconnect the fragment gets RESULT_OK
        // with the bundle under "returnPackage", the same shape retryWithResult sends from a retry
        // button.
        this.retryCallback = new NetworkRetryListener() {
            @Override
            public final void onConnectivityRestored() {
                fragment.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("returnPackage", bundle));
            }
        };
        // The listener is already installed at this point, so a reconnect still replays the
        // request even when no view exists to show the settings button.
        ProgressStatusView settingsView = getContentView();
        if (settingsView == null) {
            return;
        }
        // The settings button hands the fragment's activity to Locales.openInternetSettings
        // through openWirelessSettings.
        View.OnClickListener onSettingsClickListener = view -> openWirelessSettings(this, view);
        Intrinsics.checkParameterIsNotNull(onSettingsClickListener, "onSettingsClickListener");
        settingsView.resetGroups();
        Group group = (Group) settingsView.findCachedViewById(no.calvadex.mobile.R.id.network_required_group);
        group.setVisibility(View.VISIBLE);
        Button button = (Button) settingsView.findCachedViewById(no.calvadex.mobile.R.id.settings_btn);
        button.setOnClickListener(onSettingsClickListener);
    }

    private static void openWirelessSettings(NetworkRequiredController this0, View it) {
        Intrinsics.checkParameterIsNotNull(this0, "this$0");
        Locales.openInternetSettings(this0.fragment.getActivity());
    }

    @Override
    public final void onError(AppException exception, final int requestCode, final Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        // Cleared before the message loads, so reconnecting while an error is shown does not
        // replay the failed request.
        this.retryCallback = null;

        ErrorMessageController errorMessageReader = this.errorMessageReader;
        if (errorMessageReader == null) {
            return;
        }
        AppException capturedException = exception;
        // loadMessage passes the resulting DialogText to showErrorDialog, together with the
        // captured exception, request code and bundle.
        errorMessageReader.loadMessage(capturedException, true, dialogText -> showErrorDialog(capturedException, this, requestCode, bundle, dialogText));
    }

    /**
     * Picks the error display in this order. A CodeException with code 904 shows the text with an
     * upgrade button. Code 50 shows the stored maintenance message instead. A non-retryable
     * exception, or requestCode 0, shows the text with no action. Anything else gets a retry
     * button. For example, a retryable exception with requestCode 12 reaches the last branch, and
     * its button sends 12 back to the fragment. Each branch looks the view up again and stops if
     * it is null.
     */
    private static void showErrorDialog(AppException exception, NetworkRequiredController this0, int requestCode, Bundle bundle, DialogText dialogText) {
        Intrinsics.checkParameterIsNotNull(exception, "$exception");
        Intrinsics.checkParameterIsNotNull(this0, "this$0");
        ProgressStatusView statusView;

        if (exception instanceof CodeException && ((CodeException) exception).code == 904) {
            statusView = this0.getContentView();
            if (statusView == null) {
                return;
            }
            Intrinsics.checkExpressionValueIsNotNull(dialogText, "dialogText");
            AlertInfo alertInfo = dialogText;
            String upgradeText = this0.getString(R.string.upgrade_positive);
            Intrinsics.checkExpressionValueIsNotNull(upgradeText, "getString(R.string.upgrade_positive)");
            CharSequence charSequence = upgradeText;
            View.OnClickListener onClickListener = view -> openDataSettings(this0, view);
            // The button label comes from R.string.upgrade_positive, and the click goes to
            // openDataSettings.
            statusView.showMessage(alertInfo, new ProgressStatusView.MessageAction(charSequence, onClickListener));
            return;
        } else if (exception instanceof CodeException && ((CodeException) exception).code == 50) {
            statusView = this0.getContentView();
            if (statusView == null) {
                return;
            }
            // In this branch dialogText is not used; the maintenance message read from
            // MaintenancePrefs replaces it.
            AlertInfo maintenanceInfo = MaintenancePrefs.getMaintenanceMessage(this0.getContext());
            ProgressStatusView.showStatus(statusView, new DialogText(maintenanceInfo));
            return;
        } else if (!exception.isRetryable() || requestCode == 0) {
            statusView = this0.getContentView();
            if (statusView == null) {
                return;
            }
            Intrinsics.checkExpressionValueIsNotNull(dialogText, "dialogText");
            ProgressStatusView.showStatus(statusView, dialogText);
            return;
        } else {
            statusView = this0.getContentView();
            if (statusView == null) {
                return;
            }
            Intrinsics.checkExpressionValueIsNotNull(dialogText, "dialogText");
            AlertInfo retryInfo = dialogText;
            // The retry button reuses the positive text of the loaded message as its label.
            CharSequence positiveText = dialogText.positiveText;
            Intrinsics.checkExpressionValueIsNotNull(positiveText, "dialogText.posBtn");
            View.OnClickListener retryListener = view -> retryWithResult(this0, requestCode, bundle, view);
            statusView.showMessage(retryInfo, new ProgressStatusView.MessageAction(positiveText, retryListener));
            return;
        }
    }

    /**
     * Invoked by the upgrade button. It passes the fragment's activity to
     * Locales.openPlayStoreListing.
     */
    private static void openDataSettings(NetworkRequiredController this0, View it) {
        Intrinsics.checkParameterIsNotNull(this0, "this$0");
        Locales.openPlayStoreListing((Context) this0.fragment.getActivity());
    }

    /**
     * Sends the same result as the reconnect listener from onResult: RESULT_OK with the bundle
     * under "returnPackage".
     */
    private static void retryWithResult(NetworkRequiredController this0, int requestCode, Bundle bundle, View it) {
        Intrinsics.checkParameterIsNotNull(this0, "this$0");
        this0.fragment.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("returnPackage", bundle));
    }

    /**
     * Looks up and caches the view. The first call with a fragment view finds viewId in it and
     * casts it to ProgressStatusView, which throws if that id belongs to another view type. The
     * result is cached, and once non-null it is returned without another lookup.
     */
    private ProgressStatusView getContentView() {
        ProgressStatusView progressStatusView;

        ProgressStatusView cachedView = this.contentView;
        if (cachedView == null) {
            NetworkRequiredController networkRequiredController = this;
            View view = networkRequiredController.fragment.getView();
            if (view == null) {
                progressStatusView = null;
            } else {
                final View findViewById = view.findViewById(networkRequiredController.viewId);
                progressStatusView = (ProgressStatusView) findViewById;
            }
            networkRequiredController.contentView = progressStatusView;
            return progressStatusView;
        }
        return cachedView;
    }

    @Override
    public final void onStop() {
        ConnectivityChangeReceiver connectivityChangeReceiver = this.networkReceiver;
        if (connectivityChangeReceiver == null) {
            // throwUninitializedPropertyAccessException throws, so the null assignment after it is
            // never reached and unregisterReceiver never gets null.
            Intrinsics.throwUninitializedPropertyAccessException("networkIntentReceiver");
            connectivityChangeReceiver = null;
        }
        unregisterReceiver(connectivityChangeReceiver);
        super.onStop();
    }

    @Override
    public final void onResume() {
        ConnectivityChangeReceiver connectivityChangeReceiver = this.networkReceiver;
        if (connectivityChangeReceiver == null) {
            Intrinsics.throwUninitializedPropertyAccessException("networkIntentReceiver");
            connectivityChangeReceiver = null;
        }
        // Registering here pairs with the unregister in onStop, so broadcasts are handled again
        // after each return from the stopped state.
        registerReceiver(connectivityChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        super.onResume();
    }

    /**
     * Implemented by the listener that onResult creates, and invoked from the connectivity
     * receiver once the network is back.
     */
    interface NetworkRetryListener {
        void onConnectivityRestored();
    }
}
