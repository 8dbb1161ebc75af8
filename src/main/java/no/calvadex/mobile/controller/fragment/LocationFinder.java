/*
 * Finds the device location through the Play services fused location API and turns it into a
 * nearby-stops zone fetched from the server. The result reaches the host fragment as an activity
 * result with request code 4001. requestLocation checks permission, then location settings, then
 * Play services, and shows a card on cardPanel for each failure. After those checks it reuses a
 * fresh detected zone, or the last known location if it is at most 30 minutes old, or else
 * requests one fix guarded by a 30-second timer. The searching flag ties these paths together:
 * finishSearch reports a result only while searching is set, and then clears it. The detected zone
 * survives recreation through the AutoDetectedZone key, both in saved state and in the activity's
 * extras.
 */
package no.calvadex.mobile.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.TicketFragment;
import no.calvadex.mobile.favorites.TransitRequests;
import no.calvadex.mobile.cloudbackup.LocationPermissionPreferences;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.LocationFix;
import no.calvadex.mobile.model.LocationPermissionMessage;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.StopZone;
import no.calvadex.mobile.model.zone.StopsNearbyZone;
import no.calvadex.mobile.request.callback.FragmentRequestCallback;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.PlayServicesUtils;
import no.calvadex.mobile.util.ViewAnimations;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.view.module.CardNotificationPanel;
import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab;

/**
 * Helper controller for querying the GPS location and translating it into zones.
 *
 * Used from TicketFragment.
 */
public class LocationFinder extends BaseFragmentController implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * The same object as the base class's fragment field, kept with its own type so the error path
     * can call getErrorMessageReader.
     */
    private final TicketFragment hostFragment;

    /**
     * Set from outside this class; while it is null, failures are only logged and the search is
     * finished without showing a card.
     */
    public CardNotificationPanel cardPanel;
    private StopsNearbyZone detectedZone;
    /**
     * True from the start of a search until finishSearch; onConnected continues only while it is
     * set, and finishSearch reports only while it is set.
     */
    public boolean searching;
    /**
     * The last message passed to showFailure, read by the card's button handlers onPrimaryAction
     * and onExceptionAction.
     */
    private LocationPermissionMessage failure;
    /**
     * Timeout for the current location update request; it is replaced for each request and
     * cancelled on a result or on pause.
     */
    private Timer timer;
    private GoogleApiClient apiClient;
    /**
     * Checked once in the constructor; when false, apiClient stays null and requestLocation shows
     * the PLAY_UNAVAILABLE card.
     */
    private final boolean hasPlayServices;

    private final ExceptionDialogHelper dialogController;
    private final OfflineSnackbarController progressView;
    private final SnackbarController locationHandler;
    /**
     * The argument of the last requestLocation call, reused by restartLocationRequest for retries.
     */
    private boolean showProgress;
    /**
     * Set only by a permission result. While true and the permission is still missing,
     * requestLocation shows the denial card instead of prompting.
     */
    private boolean permissionDenied;
    /**
     * Set together with permissionDenied: true when, after a denial, no rationale is to be shown,
     * which selects the DENIED_NO_NOT_ASK_AGAIN card.
     */
    private boolean denyNeverAskAgain;

    private static final String TAG = LocationFinder.class.getName();

    public LocationFinder(TicketFragment hostFragment, ExceptionDialogHelper exceptionDialogHelper, OfflineSnackbarController progressView, SnackbarController locationHandler){
        super(hostFragment);
        this.hostFragment = hostFragment;
        this.searching = false;
        this.dialogController = exceptionDialogHelper;
        this.progressView = progressView;
        this.locationHandler = locationHandler;


        // Connecting here means a later requestLocation can find the client already connected; an
        // early onConnected does nothing until searching is set.
        this.hasPlayServices = PlayServicesUtils.isPlayServicesAvailable(fragment.getActivity());

        if (hasPlayServices){
            buildApiClient();
            apiClient.connect();
        }
        else {
            this.apiClient = null;
        }

        // Use a fresh detected zone passed in the activity's extras
        Bundle args = fragment.getActivity().getIntent().getExtras();
        if (args != null && args.containsKey("AutoDetectedZone")) {
            StopsNearbyZone zone = new StopsNearbyZone(args.getBundle("AutoDetectedZone"));
            // A zone from the extras is taken only while it is fresh, whereas a zone restored in
            // onCreate is taken as is and checked for staleness only when it is used.
            if (!zone.isStale()){
                this.detectedZone = zone;
            }
        }

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Keep the detected zone across recreation
        if (detectedZone != null) {
            outState.putBundle("AutoDetectedZone", detectedZone.toBundle());
        }
    }

    @Override
    public final void onCreate(Bundle savedState) {
        // A saved zone replaces any zone taken from the extras; getDetectedZone and
        // requestLocation check its staleness when it is read.
        if (savedState != null && savedState.containsKey("AutoDetectedZone")) {
            this.detectedZone = new StopsNearbyZone(savedState.getBundle("AutoDetectedZone"));
        }
    }

    public final void hideCardPanel(){
        // The collapse animation runs only for a panel that is currently visible.
        if (cardPanel != null && cardPanel.getVisibility() == View.VISIBLE) {
            ViewAnimations.collapseView(cardPanel);
        }
    }

    private synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(fragment.getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Gets the most recently detected zone. If it is stale, it returns null.
     */
    public final StopsNearbyZone getDetectedZone() {
        return detectedZone != null && !detectedZone.isStale() ? detectedZone : null;
    }

    /**
     * Requests the location again with the last progress setting
     */
    private void restartLocationRequest() {
        requestLocation(this.showProgress);
    }

    /**
     * Entry point for the classes using this controller to request location.
     */
    public final void requestLocation(boolean showProgress) {
        Logger.logInfo(TAG, "Location is requested");

        this.showProgress = showProgress;

        // showProgress is stored before this check, so a later retry uses it even when this call
        // did nothing.
        if (this.fragment.getActivity() == null) {
            return;
        }

        // First check permission
        if (permissionDenied && ActivityCompat.checkSelfPermission((Context)fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
            showFailure(new LocationPermissionMessage(denyNeverAskAgain ? LocationPermissionMessage.LocationPermissionState.DENIED_NO_NOT_ASK_AGAIN : LocationPermissionMessage.LocationPermissionState.DENIED));
            return;
        }

        // If a rationale should be shown, the DENIED card is shown and its button asks for the
        // permission; otherwise the system prompt opens directly with request code 1, and
        // onRequestPermissionsResult restarts the search once access is granted.
        if (ActivityCompat.checkSelfPermission((Context)fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                showFailure(new LocationPermissionMessage(LocationPermissionMessage.LocationPermissionState.DENIED));
                return;
            }

            this.fragment.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
            return;
        }
        // Second that location provider is enabled
        if (!Locales.isLocationEnabled(this.fragment.getActivity())) {
            this.showFailure(new LocationPermissionMessage(LocationPermissionMessage.LocationPermissionState.DISABLED));
            return;
        }

        // Third that play services is available
        if (!hasPlayServices) {
            this.showFailure(new LocationPermissionMessage(LocationPermissionMessage.LocationPermissionState.PLAY_UNAVAILABLE));
            return;
        }

        // Every check has passed, so any earlier failure card is collapsed.
        this.hideCardPanel();

        // Then continue with the auto detect
        if (detectedZone != null && !detectedZone.isStale()) {
            // just reuse the last detected zone directly if it's fresh
            this.searching = true;
            finishSearch();
            return;
        }

        // reset the detected zone
        this.detectedZone = null;

        // Mark the search as running
        this.searching = true;

        // searching is cleared here and no result is reported to the fragment.
        if (this.apiClient == null) {
            Logger.logWarning(TAG, "Google API client is null!");
            this.searching = false;
            return;
        }

        // While the client is still connecting, nothing happens here; onConnected then calls
        // useLastKnownLocation because searching is now true. A disconnected client is reconnected
        // the same way, and a connected one continues at once.
        if (!apiClient.isConnecting()) {
            if (!apiClient.isConnected()) {
                apiClient.connect();
            } else {
                useLastKnownLocation();
            }
        }
    }

    /**
     * Checks whether the picked zone or stop matches the detected zone.
     * On the from/to tab a stop is matched against the stops of the
     * detected zone.
     */
    public final boolean isZoneMatch(PickedZoneStop to, TicketMachineTab tab) {

        // early return true if nearby zone is being picked.
        if (to instanceof StopsNearbyZone) {
            // Choosing the nearby-stops zone itself counts as a match without any checks.
            return true;
        }

        if (this.detectedZone == null || to == null || to.getLabel().isEmpty()) {
            return false;
        }

        // match stop ids
        if (to instanceof StopZone && tab == TicketMachineTab.FROM_TO) {
            StopsNearbyZone zone = this.detectedZone;
            String stopId = ((StopZone)to).stopId;
            String[] stopIds = zone.stopIds;

            for(String id : stopIds) {
                if (id.equals(stopId)) {
                    return true;
                }
            }
            return false;
        }
        else {
            // match zone ids
            return to.getLabel().equals(this.detectedZone.zoneName);
        }
    }

    private void useLastKnownLocation() {
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        // The age is elapsed-realtime nanoseconds divided by 1,000,000, giving milliseconds. A fix
        // that is 20 minutes old (1,200,000 ms) is within 1,800,000 and is reused; one that is 40
        // minutes old falls through to startLocationUpdates.
        if (location != null && (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000 <= 1800000) {
            Logger.logInfo(TAG, "Reusing last location.");
            LocationFix fix = new LocationFix(location);
            fetchZoneFromServer(fix);
            return;
        }

        if (location != null) {
            // The logged age uses the wall clock and can differ from the elapsed-realtime age used
            // in the check above.
            Logger.logInfo(TAG, "Last location was requested and found, but expired: " + (System.currentTimeMillis() - location.getTime()) + "ms");
        }
        else {
            Logger.logInfo(TAG, "Last location was requested, but not found.");
        }

        startLocationUpdates();
    }

    private void startLocationUpdates() {
        Logger.logInfo(TAG, "Requesting location update");
        if (this.showProgress) {
            // The progress snackbar is shown only when the caller asked for it, and only after a
            // delay.
            progressView.showAfterDelay(R.string.localizes_cap, locationHandler::setSnackbar);
        }

        // Cancelling the previous timer leaves at most one timeout pending for this controller.
        if (this.timer != null) {
            this.timer.cancel();
        }
        final Timer requestTimer = new Timer();
        this.timer = requestTimer;
        // After 30,000 ms the task cancels its own Timer, which ends the timer thread. It then
        // hops to the UI thread only if the fragment is still added; there finishSearch reports
        // the current detectedZone, or a cancelled result when none was found.
        this.timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                requestTimer.cancel();
                if (LocationFinder.this.fragment.isAdded() && LocationFinder.this.fragment.getActivity() != null) {
                    LocationFinder.this.fragment.getActivity().runOnUiThread(() -> {onTimeout();});
                }
            }

            private void onTimeout() {
                Logger.logDebug(LocationFinder.TAG, "Location request timed out");
                LocationFinder.this.finishSearch();
            }
        }, 30000L);

        // Asks for a single update that expires after 30,000 ms, the same span as the timer.
        LocationRequest locationRequest = (new LocationRequest()).setNumUpdates(1).setPriority(102).setInterval(1000L).setExpirationDuration(30000L).setFastestInterval(100L);

        FusedLocationProviderApi locationApi = LocationServices.FusedLocationApi;
        GoogleApiClient client = this.apiClient;


        locationApi.requestLocationUpdates(client, locationRequest, location -> {onLocationResult(location);});
    }

    private void onLocationResult(Location location){
        // Stops the pending timeout so that the search is not finished twice; timer is set before
        // the request is made.
        timer.cancel();

        // Exit if the fragment is no longer added
        if (!fragment.isAdded()){
            return;
        }

        // A location was found
        if (location != null){
            LocationFix fix = new LocationFix(location);
            fetchZoneFromServer(fix);
        }
        // No location was found
        else {
            finishSearch();
        }

    }

    private void fetchZoneFromServer(LocationFix fix) {
        // Look up the nearest stops and zone for the location
        Bundle args = new Bundle();
        // The fix is stored under the key that onActivityResult reads back for request code 4045,
        // so a result with that code retries the lookup with the same coordinates.
        args.putBundle("AutodetectedUserCoordinates", fix.toBundle());

        TransitRequests.loadNearbyStops(this, fix, new FragmentRequestCallback(progressView, dialogController, locationHandler, R.string.dialog_loading_spinner, 4045, args){
            @Override
            public final <T> void onSuccess(T detectedZone){
                // Keep the detected zone and return it
                LocationFinder.this.detectedZone = (StopsNearbyZone)detectedZone;
                LocationFinder.this.finishSearch();
            }

            // Request failed, show the error on the card panel
            @Override
            public final void onError(AppException appEx) {
                // Without an error reader, this method returns without showing a card.
                if (LocationFinder.this.hostFragment.getErrorMessageReader() == null)
                    return;

                LocationFinder.this.hostFragment.getErrorMessageReader().loadMessage(appEx, true, dialogText -> showErrorDialog(appEx, dialogText));
            }

            private void showErrorDialog(AppException apiException, DialogText alertInfo){
                // The EXCEPTION card keeps the exception, so its button can retry when the error
                // is retryable.
                LocationFinder.this.showFailure(new LocationPermissionMessage(LocationPermissionMessage.LocationPermissionState.EXCEPTION, apiException, alertInfo));
            }

            @Override
            public final void onCleared() {
                // A cleared request still ends the search, reporting whatever detectedZone holds.
                LocationFinder.this.finishSearch();
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);

        if (requestCode == 4045 && resultCode == Activity.RESULT_OK) {
            // On RESULT_OK, data and its returnPackage bundle are read without a null check.
            Bundle bundle = data.getBundleExtra("returnPackage");
            LocationFix fix = new LocationFix(bundle.getBundle("AutodetectedUserCoordinates"));
            fetchZoneFromServer(fix);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logDebug(TAG, "Connected to LocationServices");
        // A connection that completes while no search is running, or while the fragment is
        // detached, does nothing.
        if (searching && fragment.isAdded()){
            useLastKnownLocation();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.logDebug(TAG, "Connection to LocationServices suspended");

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.logDebug(TAG, "Connecting to LocationServices failed");
        // A failed connection shows the PLAY_UPGRADE_REQUIRED card, whose button opens the Play
        // services store page.
        showFailure(new LocationPermissionMessage(LocationPermissionMessage.LocationPermissionState.PLAY_UPGRADE_REQUIRED));
    }

    private void finishSearch(){
        // The snackbar is dismissed first, even when the search was cancelled or the fragment has
        // been detached.
        progressView.dismissSnackbar();
        if (fragment.isAdded() && fragment.getActivity() != null) {
            if (!searching) {
                Logger.logInfo(TAG, "Search for location was cancelled. Not returning any results.");
                return;
            }

            searching = false;

            // The result is passed straight into the fragment's onActivityResult with request code
            // 4001: RESULT_CANCELED with an empty intent when no zone was found, otherwise
            // RESULT_OK with the zone bundle under AutoDetectedZone.
            if (detectedZone == null) {
                fragment.onActivityResult(4001, Activity.RESULT_CANCELED, new Intent());
            } else {
                fragment.onActivityResult(4001, Activity.RESULT_OK, new Intent().putExtra("AutoDetectedZone", detectedZone.toBundle()));
            }
        }
    }

    private void showFailure(LocationPermissionMessage alertInfo){
        Logger.logDebug(TAG, "Finding location failed with " + alertInfo.state.name());
        failure = alertInfo;

        // The card is shown only when a panel exists, the activity is present and the user has not
        // chosen never-ask-again for this state; finishSearch runs in every case.
        if (cardPanel != null && fragment.getActivity() != null && !LocationPermissionPreferences.isNeverAskAgain(fragment.getActivity(), alertInfo.state)) {

            cardPanel.setAll(alertInfo.getTitle(fragment.getResources()),
                    alertInfo.getMessage(fragment.getResources()),
                    alertInfo.getPositiveButtonText(fragment.getResources()),
                    alertInfo.getNeverAskAgainText(fragment.getResources()));

            cardPanel.setCompactText(alertInfo.getTitle(fragment.getResources()));
            cardPanel.setVisibility(View.VISIBLE);
            cardPanel.requestFocus();

            // The negative button hides the card and, for dismissable states, stores
            // never-ask-again.
            cardPanel.setNegativeClickListener(v -> onPrimaryAction(v));

            // The positive button's action depends on the failure state; any state not listed here
            // gets a plain retry.
            switch (alertInfo.state){
                case DENIED_NO_NOT_ASK_AGAIN:
                    cardPanel.setPositiveClickListener(v -> onOpenAppSettings(v));
                    break;
                case DENIED:
                    cardPanel.setPositiveClickListener(v -> onRequestPermission(v));
                    break;
                case DISABLED:
                    cardPanel.setPositiveClickListener(v -> onOpenLocationSettings(v));
                    break;
                case PLAY_UNAVAILABLE:
                    cardPanel.setPositiveClickListener(v -> onInstallPlayServices(v));
                    break;
                case PLAY_UPGRADE_REQUIRED:
                    cardPanel.setPositiveClickListener(v -> onOpenPlayStore(v));
                    break;
                case EXCEPTION:
                    cardPanel.setPositiveClickListener(v -> onExceptionAction(v));
                    break;
                default:
                    cardPanel.setPositiveClickListener(v -> onRetry(v));
            }
        }

        finishSearch();
    }

    private void onPrimaryAction(View view) {
        if (this.fragment.getView() != null) {
            this.hideCardPanel();
            // Storing this flag makes showFailure skip the card for this state from then on,
            // through LocationPermissionPreferences.isNeverAskAgain.
            if (this.failure.state.dismissable) {
                FragmentActivity activity = fragment.getActivity();
                LocationPermissionPreferences.putPrefBoolean(LocationPermissionPreferences.neverAskAgainKey(this.failure.state), true, activity);
            }
        }
    }

    private void onOpenLocationSettings(View view) {
        this.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 2001);
    }

    private void onRequestPermission(View view) {
        fragment.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
    }

    private void onOpenAppSettings(View view) {
        Locales.openAppSettings(fragment.getActivity());
    }

    private void onOpenPlayStore(View view) {
        // onOpenPlayStore and onInstallPlayServices both open the same Play services page in the
        // store.
        this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
    }

    private void onInstallPlayServices(View view) {
        this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
    }

    private void onExceptionAction(View view) {
        // A retryable error restarts the whole request with the stored progress setting; any other
        // error just hides the card.
        if (this.failure.permissionInfo != null && this.failure.permissionInfo.isRetryable()){
            this.restartLocationRequest();
        }
        else {
            this.hideCardPanel();
        }
    }

    private void onRetry(View view) {
        this.restartLocationRequest();
    }

    @Override
    public final void onPause() {
        // The client is disconnected on pause; the next requestLocation reconnects it, and
        // onConnected resumes the search.
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }

        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }

    }

    @Override
    public final void onRequestPermissionsResult(int request, int[] result) {
        // If request is cancelled, the result arrays are empty.
        if (request == 1) {
            // An empty result array, which means the request was cancelled, counts as a denial,
            // just as a first entry that is not granted does.
            this.permissionDenied = result.length == 0 || result[0] != 0;

            if (permissionDenied) {
                Analytics.AnalyticsEvents.logPermission(getContext(), "location", false);
                // After a denial, a false rationale flag means the system will not prompt again,
                // so the card sends the user to app settings instead.
                this.denyNeverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION");

                if (denyNeverAskAgain) {
                    showFailure(new LocationPermissionMessage(LocationPermissionMessage.LocationPermissionState.DENIED_NO_NOT_ASK_AGAIN));
                    return;
                }
                showFailure(new LocationPermissionMessage(LocationPermissionMessage.LocationPermissionState.DENIED));
                return;
            }

            Analytics.AnalyticsEvents.logPermission(getContext(), "location", true);
            // Access was granted, so permissionDenied is now false and the request restarts with
            // the stored showProgress.
            restartLocationRequest();
        }

    }
}
