/*
 * Screen where the user turns expiry notifications on or off for each ticket group and picks how
 * many minutes before expiry they fire. The groups are fetched through the cache service and saved
 * in the instance state bundle so they survive recreation. Each group is drawn as one
 * switch-and-minutes panel. Every change is written to the notification preferences and then
 * starts a purchase details load. Errors go through the exception dialog helper with request
 * codes, and onActivityResult maps those codes back: the reload code fetches the groups again, and
 * a failed alarm update closes the host activity.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.TicketNotificationSettingsActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.ProductGroup;
import no.calvadex.mobile.model.ProductGroupCache;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.base.PreferencesBase;
import no.calvadex.mobile.cloudbackup.TicketNotificationPreferences;
import no.calvadex.mobile.loader.ResultHandler;
import no.calvadex.mobile.request.callback.ViewRequestCallback;
import no.calvadex.mobile.favorites.CacheService;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.purchase.ReceiptSummaryLoader;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.ViewAnimations;
import no.calvadex.mobile.view.module.CardNotificationPanel;
import no.calvadex.mobile.view.module.SwitchChoiceMinutes;

public class TicketNotificationSettingsFragment extends FragmentControllerBase {

    public static final String TAG = "TicketNotificationSettingsFragment";
    private static final String BUNDLE_ALTERNATIVES = "TicketNotificationAlternativesData";

    /**
     * Request codes handed to the dialog helper and the load callback; onActivityResult matches
     * them to decide between reloading and closing the screen.
     */
    private static final int REQUEST_CODE_UPDATE_ALARMS_ERROR = 3030;
    private static final int REQUEST_CODE_RELOAD_ALTERNATIVES = 4003;

    /**
     * Null until it is loaded or restored. onCreateView uses it to choose between fetching and
     * drawing straight away.
     */
    private ProductGroupCache alternatives;
    private ExceptionDialogHelper mDialogController;
    private OfflinePageController mOfflinePageController;

    public static Intent createActivityIntent(Context context) {
        return new Intent(context, TicketNotificationSettingsActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog helper is built with the base class's lazily created error message reader.
        // Both helpers are added before super.onCreate is called.
        mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));

        mOfflinePageController = addController(new OfflinePageController(this, R.id.layout_root));

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_ALTERNATIVES)) {
                try {
                    // Reads the bundle that onSaveInstanceState wrote under the same key.
                    alternatives = new ProductGroupCache(getContext(), (Bundle) savedInstanceState.getBundle(BUNDLE_ALTERNATIVES));
                } catch (Exception ee) {
                    // Alternatives that cannot be restored are loaded again in onCreateView
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.ticket_notification_settings_fragment, container, false);

        // With restored data the list is drawn into the fresh view at once. Otherwise a fetch
        // starts and its callback draws the list later.
        if (alternatives == null) {
            loadAlternatives();
        } else {
            onAlternativesLoaded(v);
        }

        ViewAnimations.enableLayoutTransitions(v.findViewById(R.id.layout_root));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView returns, so the card is looked up in the inflated layout.
        setupNotificationInfoCard(view);
    }

    /**
     * Hides the information card about notifications.
     */
    private void setupNotificationInfoCard(View v) {

        Locales.getLanguageCode(Locale.getDefault());

        CardNotificationPanel notificationPanel = (CardNotificationPanel) v.findViewById(R.id.notification_info_card_pnl);
        notificationPanel.setVisibility(View.GONE);
    }

    /**
     * Opens the address in whichever activity handles ACTION_VIEW. Any failure, such as no
     * matching activity, is logged and swallowed, and the screen stays as it is.
     */
    private void openInfoLink(final String uri, final View v) {
        try {
            Intent k = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(k);
        } catch (Exception e) {
            Logger.logThrowable(TAG, "Displaying notification information failed", e );
        }
    }

    private void hideInfoCard(final CardNotificationPanel card, final View v) {
        if (getContext() == null) {
            return;
        }
        // Stores a do-not-show-again flag under a fixed preference key before hiding the card.
        // Without a context, nothing is stored or hidden.
        PreferencesBase.putBoolean("TicketNotificationInfoCardPref.DoNotShowAgain", true, getContext());
        card.setVisibility(View.GONE);
    }

    private void loadAlternatives() {
        // Fetches the ticket notification alternatives with the normal-updated fetch policy. The
        // callback carries REQUEST_CODE_RELOAD_ALTERNATIVES, so a result for that code reaches
        // onActivityResult, which calls this method again.
        CacheService.Companion.loadCache(this, new CacheKey(CachedData.DataType.TICKET_NOTIFICATION_ALTERNATIVES, FetchPolicy.NORMAL_UPDATED),
                new ViewRequestCallback(mOfflinePageController, mDialogController, R.string.dialog_loading_ticket_notification_settings_spinner_message_loading, REQUEST_CODE_RELOAD_ALTERNATIVES, null) {
                    @Override
                    public <T> void onSuccess(T data) {
                        // Data that arrives after the view is destroyed is dropped without being
                        // stored. If alternatives were null before, the next onCreateView fetches
                        // again.
                        if (getView() != null) {
                            // Shows the list again, which showProgress hid while loading.
                            getView().findViewById(R.id.list_grp).setVisibility(View.VISIBLE);
                            alternatives = (ProductGroupCache) data;
                            onAlternativesLoaded(getView());
                        }
                    }

                    @Override
                    public void showProgress() {
                        if (getView() != null) {
                            // Hides the list while the spinner runs, so old panels are not left
                            // visible under it.
                            getView().findViewById(R.id.list_grp).setVisibility(View.GONE);
                        }
                        super.showProgress();
                    }
                });
    }

    private void onAlternativesLoaded(View v) {
        drawList(v);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Only loaded groups are saved. Without them, onCreate finds no key and the list is
        // fetched again.
        if (alternatives != null) {
            bundle.putBundle(BUNDLE_ALTERNATIVES, alternatives.toBundle());
        }

        super.onSaveInstanceState(bundle);
    }

    private void drawList(View v) {
        // Drawing is skipped when detached, because creating panels and reading preferences both
        // need the activity.
        if (getActivity() == null) {
            return;
        }
        if (v == null) {
            return;
        }

        final ViewGroup list = (ViewGroup) v.findViewById(R.id.list_grp);
        // Removing old panels first lets this run again after a reload without duplicating rows.
        list.removeAllViews();

        final String before = getString(R.string.before);
        final String whenExpires = getString(R.string.when_ticket_expires);

        for (ProductGroup ticket : alternatives.getGroups()) {
            // Each panel gets the group's name and minute choices, plus the two labels read once
            // before the loop.
            final SwitchChoiceMinutes panel = new SwitchChoiceMinutes(getActivity(), ticket.name, ticket.minutes, before, whenExpires);

            // The starting switch state and minutes come from the stored preferences for this
            // group, so the panel shows earlier choices.
            panel.setChoice(TicketNotificationPreferences.isTicketNotificationEnabled(getActivity(), ticket),
                    TicketNotificationPreferences.getTicketNotificationMinutes(getActivity(), ticket),
                    new SwitchChoiceMinutes.OnChoiceListener() {
                @Override
                public void onSwitchToggled(boolean isOn) {
                    // Listener calls after detach are ignored, because writing the preferences
                    // needs the activity.
                    if (getActivity() == null) {
                        return;
                    }
                    TicketNotificationPreferences.setTicketNotificationEnabled(getActivity(), isOn, ticket);
                    // The preference is written before updateAlarms is called.
                    updateAlarms();
                }

                @Override
                public void onMinutesSelected(int minutes) {
                    if (getActivity() == null) {
                        return;
                    }
                    TicketNotificationPreferences.setTicketNotificationMinutes(getActivity(), minutes, ticket);
                    updateAlarms();
                }
            });
            list.addView(panel);
        }
    }

    private void updateAlarms() {
        // Starts a purchase details load. Success needs no action here. An error is shown with
        // REQUEST_CODE_UPDATE_ALARMS_ERROR, so its result closes the screen in onActivityResult.
        ReceiptSummaryLoader.loadPurchaseDetails(this, new ResultHandler() {
            @Override
            public <T> void onSuccess() {

            }

            @Override
            public void onError(AppException exception) {
                mDialogController.handleExceptionForResult(exception, REQUEST_CODE_UPDATE_ALARMS_ERROR);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        Logger.logInfo(TAG, "Got request code " + requestCode + ". Result code: " + resultCode);

        switch (requestCode) {
            case REQUEST_CODE_RELOAD_ALTERNATIVES:
                // Any result for the reload code fetches again, whatever the result code.
                loadAlternatives();
                break;
            case REQUEST_CODE_UPDATE_ALARMS_ERROR:
                // A failed alarm update ends the host activity, whatever the result code.
                getActivity().finish();
                break;
            default:
                // Other codes are passed to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
