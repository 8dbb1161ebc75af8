/*
 * Holds at most one click that an offline-aware panel made without a network connection, and
 * completes it when the connection returns. enqueueRequest and state restore both go through
 * handleRequest. If the device is online, handleRequest completes the request at once; otherwise
 * it stores the request, attaches a shared OfflinePanel to the panel and scrolls the panel into
 * view. The receiver from onCreate, live between onResume and onStop, then refreshes the panel and
 * sends RESULT_OK with the "returnPackage" extra to the fragment's onActivityResult. The pending
 * request is saved under "CardState" and found again by view id or tag after recreation, with a
 * retry after a posted pass or through restorePendingRequest when the panel is not yet in the view
 * tree.
 */
package no.calvadex.mobile.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.TicketFragment;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.receiver.ConnectivityChangeReceiver;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.ScrollPositionProvider;
import no.calvadex.mobile.util.ViewUtils;
import no.calvadex.mobile.i.datetime.FragmentUtilsKt;
import no.calvadex.mobile.view.module.OfflineAware;
import no.calvadex.mobile.view.module.OfflinePanel;

public final class OnlineRowController extends BaseFragmentController {

    /**
     * The network state listener
     */
    private ConnectivityChangeReceiver connectivityReceiver;

    /**
     * Online request waiting for a connection
     */
    public RequestState pendingRequest;
    /**
     * Saved state kept when the panel was still missing after the posted retry;
     * restorePendingRequest uses it and clears it once the panel exists.
     */
    Bundle pendingBundle;
    /**
     * Created from the first offline request and reused for every later panel, so its offline
     * display flag comes from that first panel.
     */
    private OfflinePanel offlinePanel;

    public OnlineRowController(TicketFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.connectivityReceiver = new ConnectivityChangeReceiver() {
            @Override
            public void onConnectivityChanged(boolean hasConnection) {
                // Ignored while the fragment is not added, so the request stays pending for a
                // later broadcast.
                if (!fragment.isAdded()) {
                    return;
                }

                if (hasConnection && pendingRequest != null) {
                    // The panel is refreshed first, then the result is replayed with RESULT_OK as
                    // if the click had happened while online.
                    pendingRequest.panel.refresh();
                    // Resend onActivityResult to indicate success
                    final int requestCode = pendingRequest.requestCode;
                    fragment.onActivityResult(
                            requestCode, Activity.RESULT_OK,
                            new Intent().putExtra("returnPackage", pendingRequest.returnBundle));
                    // Cleared so a later connectivity broadcast does not replay the same request.
                    pendingRequest = null;
                }
            }
        };
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        // Restore a pending request saved with the instance state
        pendingBundle = null;
        // The key is present only when onSaveInstanceState had a pending request.
        if (savedInstanceState != null && savedInstanceState.containsKey("CardState")) {
            RequestState state = new RequestState(view, savedInstanceState.getBundle("CardState"));
            if (state.panel != null) {
                // The panel is put back into its waiting state before the request is handled
                // again, which completes it at once if the device is now online.
                state.panel.setInProgress(true);
                handleRequest(state);
            } else {
                // The panel may not be in the view tree yet, so the lookup is repeated once after
                // the work already queued on this thread's looper.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RequestState state = new RequestState(fragment.getView(), savedInstanceState.getBundle("CardState"));
                        if (state.panel == null) {
                            // The panel is not added yet, keep the state for restorePendingRequest()
                            pendingBundle = savedInstanceState;
                        } else {
                            state.panel.setInProgress(true);
                            handleRequest(state);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true only when the saved panel is now found and its request is handled again; on
     * false, pendingBundle stays in place for another try.
     */
    public boolean restorePendingRequest() {
        if (pendingBundle != null) {
            // pendingBundle holds the whole saved state, so the "CardState" entry is read from it
            // here.
            RequestState state = new RequestState(fragment.getView(), pendingBundle.getBundle("CardState"));
            if (state.panel != null) {
                state.panel.setInProgress(true);
                handleRequest(state);
                pendingBundle = null;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        unregisterReceiver(this.connectivityReceiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        registerReceiver(this.connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // If there is a pending online request, save its panel, request code and return data
        if (pendingRequest != null) {
            // toBundle stores the panel id, its tag when set, the request code and the return
            // data, because the panel view itself cannot go into a Bundle.
            outState.putBundle("CardState", pendingRequest.toBundle());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Add an online request for the scenario when a click initiated whilst offline
     *
     * @param panel       The requesting online panel
     * @param requestCode The request code for returning
     * @param returnData  Data to include when completing request
     */
    public void enqueueRequest(OfflineAware panel, int requestCode, Bundle returnData) {
        handleRequest(new RequestState(panel, requestCode, returnData));
    }

    public void handleRequest(final RequestState request) {
        // A request that arrives while the fragment is not ready is dropped, not stored.
        if (!FragmentUtilsKt.isReady(fragment)) {
            return;
        }

        // Already online: complete the request right away
        if (Locales.isNetworkConnected((Context) fragment.getActivity())) {
            final Intent returnIntent = new Intent();
            returnIntent.putExtra("returnPackage", request.returnBundle);
            fragment.onActivityResult(request.requestCode, Activity.RESULT_OK, returnIntent);
            return;
        }

        if (offlinePanel == null) {
            offlinePanel = new OfflinePanel(fragment.getActivity(), request.panel.isShowingOffline());
        }

        // Cancel a pending request that belongs to another panel
        if (pendingRequest != null && !pendingRequest.panel.equals(request.panel)) {
            // Only one request is kept. A request from another panel resets that panel's progress
            // state before replacing it, while a repeat from the same panel only replaces the
            // stored code and data.
            cancelRequest();
        }

        // Track the latest request
        pendingRequest = request;
        request.panel.setOfflinePanel(offlinePanel);
        Handler handler = new Handler();
        // Posted to run after the current work on the main thread; the view or activity may be
        // gone by then, hence the check.
        handler.post(new Runnable() {
            public void run() {
                if (fragment.getView() == null || fragment.getActivity() == null) {
                    return;
                }
                ScrollView scrollView = null;
                if (fragment.getView() instanceof ScrollView) {
                    scrollView = (ScrollView)fragment.getView();
                } else {
                    // Uses the fragment's root when it is itself a ScrollView, and otherwise the
                    // scroll_view_ext view inside it.
                    scrollView = (ScrollView)fragment.getView().findViewById(R.id.scroll_view_ext);
                }
                // Scrolls only when isOutsideScrollHole reports the panel outside that area, so a
                // panel already in place stays where it is.
                if (!ViewUtils.isOutsideScrollHole(fragment.getActivity(),
                        new ScrollPositionProvider(scrollView), (View) request.panel)) {
                    ViewUtils.scrollToView(
                            fragment.getActivity(),
                            scrollView, (View) request.panel);
                }
            }
        });
    }

    /**
     * Cancel the pending request, if there is one
     */
    public void cancelRequest() {
        // Reset the progress state of the pending panel
        if (pendingRequest != null) {
            Logger.logInfo("OnlineClickableRowController", "Online request " + pendingRequest.requestCode + " was cancelled");

            // Returns the dropped panel to its idle state before the reference is released.
            pendingRequest.panel.setInProgress(false);
            pendingRequest.panel.refresh();
            pendingRequest = null;
        }
    }

    /**
     * Panel, request code and return data of one pending click. One constructor takes live values;
     * the other rebuilds the request from a saved Bundle against the current view tree.
     */
    public final class RequestState implements BundleSerializable {

        public final OfflineAware panel;

        public final int requestCode;

        public final Bundle returnBundle;

        protected RequestState(OfflineAware panel, int requestCode, Bundle returnBundle) {
            super();

            this.panel = panel;
            this.requestCode = requestCode;
            this.returnBundle = returnBundle;
        }

        protected RequestState(View parent, Bundle bundle) {
            // getInt yields 0 when panelId is absent, and panel stays null when neither the id nor
            // the tag matches; callers check for that.
            OfflineAware panel = (OfflineAware) parent.findViewById(bundle.getInt("panelId"));
            // Fall back to the tag when the panel is not found by its id
            if (panel == null && bundle.containsKey("panelTag")) {
                panel = (OfflineAware) parent.findViewWithTag(bundle.getString("panelTag"));
            }

            this.panel = panel;
            this.requestCode = bundle.getInt("requestCode");
            this.returnBundle = bundle.getBundle("returnPackage");
        }

        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt("panelId", panel.getId());
            // Also store the tag as a fallback for the id
            if (panel.getTag() != null) {
                bundle.putString("panelTag", panel.getTag().toString());
            }
            bundle.putInt("requestCode", requestCode);
            bundle.putBundle("returnPackage", returnBundle);
            return bundle;
        }
    }
}
