/*
 * Binds the notification settings screen each time the fragment resumes, switching between a
 * single "notifications disabled" card and three rows (ticket, payment reminder, sticky ticket)
 * based on the app-wide notification switch. On Android O and later each row first checks whether
 * its channel's importance is NONE; a blocked row shows a blocked label and leads to that
 * channel's system settings, while an open row shows the stored preference and opens its own
 * settings screen or toggles in place. The ticket row's label depends on an asynchronous cache
 * load of product groups, finished in a callback that re-checks the fragment is still alive. An
 * activity result with request code 4003 rebuilds only the ticket row.
 */
package no.calvadex.mobile.controller.fragment.payment;

import kotlin.jvm.internal.Intrinsics;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.PaymentNotificationSettingsFragment;
import no.calvadex.mobile.activity.fragment.TicketFragment;
import no.calvadex.mobile.activity.fragment.TicketNotificationSettingsFragment;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.cloudbackup.PaymentNotificationPreferences;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.cloudbackup.TicketNotificationPreferences;
import no.calvadex.mobile.controller.fragment.BaseFragmentController;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.favorites.CacheService;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.loader.NoOpResultHandler;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.ProductGroupCache;
import no.calvadex.mobile.model.ProductGroup;
import no.calvadex.mobile.model.ViewModuleTracker;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.purchase.ReceiptSummaryLoader;
import no.calvadex.mobile.request.callback.AbstractRequestCallback;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.CardNotificationPanel;
import no.calvadex.mobile.view.module.ClickableRow;
import no.calvadex.mobile.view.module.SwitchChoiceMinutes;

public class NotificationSettingsController extends BaseFragmentController {

    /**
     * Handed, with refresher and ticketsModel, to the AbstractRequestCallback that loads the
     * ticket alternatives.
     */
    private ExceptionDialogHelper ticketSettings;
    /**
     * Package-private, like session, so the blocked-channel listeners in this package can dismiss
     * the snackbar and reset the session before leaving the screen.
     */
    OfflineSnackbarController refresher;
    private SnackbarController ticketsModel;
    ViewModuleTracker session;

    /**
     * Log tag is the fully qualified class name.
     */
    private static final String logTag = NotificationSettingsController.class.getName();

    public NotificationSettingsController(TicketFragment fragment, ExceptionDialogHelper ticketSettings,
                                          OfflineSnackbarController refresher,
                                          SnackbarController ticketsModel,
                                          ViewModuleTracker session) {
        super(fragment);
        this.ticketSettings = ticketSettings;
        this.refresher = refresher;
        this.ticketsModel = ticketsModel;
        this.session = session;
    }

    @Override
    public final void onResume() {
        View view = fragment.getView();
        // No view means there is nothing to bind, so the whole refresh is skipped.
        if (view == null) {
            return;
        }

        // This is the app-wide switch; per-channel blocks are checked separately below, so a row
        // can be visible yet blocked.
        boolean notificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

        if (notificationsEnabled) {

            view.findViewById(R.id.notification_disabled_pnl).setVisibility(View.GONE);
            view.findViewById(R.id.ticket_notification_pnl).setVisibility(View.VISIBLE);
            view.findViewById(R.id.payment_ref_notification_pnl).setVisibility(View.VISIBLE);
            view.findViewById(R.id.enable_sticky_notification_pnl).setVisibility(View.VISIBLE);

            setupTicketRow(fragment.getView());

            // Sticky Ticket Notifications
            ClickableRow stickyNotificationPanel = (ClickableRow) fragment.getView().findViewById(R.id.enable_sticky_notification_pnl);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26 (O), and the version test short-circuits so
            // getNotificationChannel is never called earlier; a channel that is not yet created
            // (null) counts as not blocked.
            boolean ticketChannelBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    notificationManager.getNotificationChannel("tickets_valid") != null &&
                    notificationManager.getNotificationChannel("tickets_valid").getImportance() == NotificationManager.IMPORTANCE_NONE;


            if (ticketChannelBlocked) {
                stickyNotificationPanel.setSubLabel(getString(R.string.notification_blocked_title));
                // A null Boolean replaces the stored sticky preference while the channel is
                // blocked.
                stickyNotificationPanel.setSwitch((Boolean) null);
                stickyNotificationPanel.setOnClickListener(new BlockedTicketsValidClickListener(this));
            } else {
                stickyNotificationPanel.setSubLabel("");
                stickyNotificationPanel.setSwitch(TicketNotificationPreferences.isStickyTicketNotification(getContext()));
                // When not blocked, a click flips the stored preference through
                // toggleStickyNotification.
                stickyNotificationPanel.setOnClickListener(view1 -> {
                    toggleStickyNotification(stickyNotificationPanel,view1);
                });
            }

            // Payment Notifications
            ClickableRow payment_reminder_panel_row = (ClickableRow) fragment.getView().findViewById(R.id.payment_ref_notification_pnl);
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            boolean paymentBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    notificationManager.getNotificationChannel("agreements") != null &&
                    notificationManager.getNotificationChannel("agreements").getImportance() == NotificationManager.IMPORTANCE_NONE;
            // Unlike the sticky row, the payment row has no switch; only its label and click
            // target change with the blocked state.
            if (paymentBlocked) {
                payment_reminder_panel_row.setSubLabel(getString(R.string.notification_blocked_title));
                payment_reminder_panel_row.setOnClickListener(new BlockedAgreementsClickListener(this));
            } else {
                // Payment notifications
                boolean paymentDescText = PaymentNotificationPreferences.isPaymentNotificationEnabled(fragment.getActivity());
                if (paymentDescText) {
                    // The stored value is in days and formatMinutes takes minutes, so it is
                    // multiplied by 60*24; for example 3 days becomes 4320 minutes, formatted with
                    // the "before" string.
                    payment_reminder_panel_row.setSubLabel(SwitchChoiceMinutes.formatMinutes(
                            PaymentNotificationPreferences.getPaymentNotificationDays(
                                    fragment.getActivity())*60*24,
                            getString(R.string.before), "", fragment.getResources()
                    ));
                } else {
                    // Reminders turned off show the "off" label instead of a time.
                    payment_reminder_panel_row.setSubLabel(getString(R.string.off_cap));
                }
                payment_reminder_panel_row.setOnClickListener(
                        view12 -> openPaymentSettings(view12)
                );
            }
        } else {
            // With notifications off app-wide, only the disabled card is shown and the three rows
            // are hidden, so none of the channel checks above run.
            view.findViewById(R.id.notification_disabled_pnl).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ticket_notification_pnl).setVisibility(View.GONE);
            view.findViewById(R.id.payment_ref_notification_pnl).setVisibility(View.GONE);
            view.findViewById(R.id.enable_sticky_notification_pnl).setVisibility(View.GONE);

            // No notifications enabled
            CardNotificationPanel notifications_disabled_pnl = (CardNotificationPanel)
                    fragment.getView().findViewById(R.id.notification_disabled_pnl);
            notifications_disabled_pnl.setDisplayMode(CardNotificationPanel.DisplayMode.COMPACT);
            notifications_disabled_pnl.setPositiveClickListener(
                    view13 -> openNotificationSettings(view13));
            notifications_disabled_pnl.setPadding(0);
        }
    }

    /**
     * Fills the ticket row either synchronously (blocked "tickets_expiration" channel) or after
     * the cache load; it is called from onResume and again from onActivityResult for request code
     * 4003.
     */
    private void setupTicketRow(View view) {

        ClickableRow ticketRow = (ClickableRow) view.findViewById(R.id.ticket_notification_pnl);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean blocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                notificationManager.getNotificationChannel("tickets_expiration") != null &&
                notificationManager.getNotificationChannel("tickets_expiration").getImportance() == NotificationManager.IMPORTANCE_NONE;
        if (blocked) {
            ticketRow.setSubLabel(getString(R.string.notification_blocked_title));
            // Same steps as the package's blocked-channel listeners, written inline for the
            // "tickets_expiration" channel.
            ticketRow.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    if (!fragment.isAdded()) {
                        return;
                    }
                    NotificationSettingsController.this.session.reset();
                    NotificationSettingsController.this.refresher.dismissSnackbar();
                    Locales.openNotificationSettings(fragment.getActivity(),
                                                             "tickets_expiration");
                }
            });
        } else {
            // Requests TICKET_NOTIFICATION_ALTERNATIVES with the NORMAL_UPDATED policy; the row's
            // label and click listener are set only in onSuccess, so until then they keep whatever
            // they had.
            CacheService.instance.loadCache(this,
                    new CacheKey(CachedData.DataType.TICKET_NOTIFICATION_ALTERNATIVES,
                            CacheServiceManager.FetchPolicy.NORMAL_UPDATED),
                            new AbstractRequestCallback(this.refresher,
                                    this.ticketSettings, this.ticketsModel, ticketRow, 4003, null) {
                                @Override
                                public final <T> void onSuccess(T obj) {
                                    // The result can arrive after the view is destroyed or the
                                    // fragment detached, in which case it is dropped.
                                    if (NotificationSettingsController.this.fragment.getView() == null
                                            || !NotificationSettingsController.this.fragment.isAdded()) {
                                        return;
                                    }
                                    // The cast relies on this cache key delivering a
                                    // ProductGroupCache.
                                    ProductGroupCache ticketGroupAlternatives = (ProductGroupCache) obj;
                                    int groups = ticketGroupAlternatives.getGroups().size();
                                    FragmentActivity ctx = NotificationSettingsController.this.fragment.getActivity();
                                    List<ProductGroup> groupAlternatives = ticketGroupAlternatives.getGroups();
                                    // Keeps the names of groups whose ticket notification is
                                    // enabled, in the order getGroups returns them.
                                    List<String> enabledNames = new ArrayList<String>(groupAlternatives.size());
                                    Iterator<ProductGroup> iterator = groupAlternatives.iterator();
                                    while (iterator.hasNext()) {
                                        ProductGroup ticketGroup = iterator.next();
                                        if (TicketNotificationPreferences.isTicketNotificationEnabled(ctx, ticketGroup)) {
                                            enabledNames.add(ticketGroup.name);
                                        }
                                    }
                                    // The row is looked up again from the current view instead of
                                    // reusing the one captured when the load began, so the
                                    // listener and label go onto the view that exists now.
                                    ClickableRow ticketRow = (ClickableRow) NotificationSettingsController.this.fragment.getView().findViewById(R.id.ticket_notification_pnl);
                                    ticketRow.setOnClickListener(view -> {
                                        if (!NotificationSettingsController.this.fragment.isAdded()) {
                                            return;
                                        }
                                        NotificationSettingsController.this.session.reset();
                                        NotificationSettingsController.this.refresher.dismissSnackbar();
                                        // The settings screen is started with request code 0,
                                        // which onActivityResult passes on to the superclass.
                                        NotificationSettingsController.this.startActivityForResult(
                                                TicketNotificationSettingsFragment.createActivityIntent(
                                                        view.getContext()), 0
                                        );
                                    });
                                    // Label choice, checked in this order: with 5 groups, 4
                                    // enabled gives no label, 5 gives "all tickets", 0 gives "no
                                    // tickets", and 1 to 3 lists the names; with no groups at all,
                                    // 0 equals 0, so "all tickets" is shown.
                                    if (enabledNames.size() > 3 && enabledNames.size() < groups) {
                                        // Too many to list, but not all: no description
                                        ticketRow.setSubLabel((CharSequence) null);
                                    } else if (enabledNames.size() == groups) {
                                        ticketRow.setSubLabelResource(R.string.all_tickets);
                                    } else if (enabledNames.size() == 0) {
                                        ticketRow.setSubLabelResource(R.string.no_tickets);
                                    } else {
                                        // The first name keeps its case, later names are
                                        // lowercased, and ", " goes between them; for example
                                        // ["Single", "Period"] becomes "Single, period".
                                        StringBuilder ticketNames = new StringBuilder();
                                        for (int i = 0; i < enabledNames.size(); i++) {
                                            String item = enabledNames.get(i);
                                            if (i != 0) {
                                                item = item.toLowerCase();
                                            }
                                            if (i < enabledNames.size() - 1) {
                                                item = item + ", ";
                                            }
                                            ticketNames.append(item);
                                        }
                                        ticketRow.setSubLabel(ticketNames);
                                    }
                                }
                            }
            );
        }
    }

    private void toggleStickyNotification(ClickableRow stickyNotificationPanel, View view) {
        // The new state is the inverse of the stored one and is written before the analytics event
        // and the switch update, so both reflect the saved value.
        boolean on = !TicketNotificationPreferences.isStickyTicketNotification(getContext());
        TicketNotificationPreferences.setStickyTicketNotification(getContext(), on);

        // Send analytics event (if stats-gathering is not disabled)
        Analytics.AnalyticsEvents companion = Analytics.companion;
        Context context = getContext();
        // Fails with an exception here if the context is null, before it is used for the
        // statistics check.
        Intrinsics.checkNotNullExpressionValue(context, "context");
        if (StatisticsPreferences.isStatisticsAccepted(context)) {
            Bundle bundle = new Bundle();
            // The "action" value reports the state just saved, not the previous one.
            bundle.putString("action", on ? "enabled" : "disabled");
            Analytics.AnalyticsEvents.sendEvent(context,
                    "sticky_notification",
                    bundle
            );
        }

        stickyNotificationPanel.setSwitch(on);

        // Purchase details are reloaded after the change, and the NoOpResultHandler ignores the
        // result.
        ReceiptSummaryLoader.loadPurchaseDetails(this, new NoOpResultHandler());
    }

    private void openPaymentSettings(View view) {
        // Clicks arriving after the fragment is detached are ignored, so startActivityForResult is
        // never reached without a host.
        if (!fragment.isAdded()) {
            return;
        }
        session.reset();
        refresher.dismissSnackbar();
        startActivityForResult(
                PaymentNotificationSettingsFragment.createActivityIntent(
                        view.getContext()
                ), 0
        );
    }

    private void openNotificationSettings(View v1) {
        // Below API 26 there are no notification channels, so the app settings page is opened
        // instead; from O on, a null channel id goes to openNotificationSettings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Locales.openAppSettings(fragment.getActivity());
        } else {
            Locales.openNotificationSettings(fragment.getActivity(), null);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(logTag, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        // Only 4003, the code given to the ticket-alternatives callback, is handled here; every
        // other code, including the 0 used when starting the settings screens, goes to the
        // superclass.
        switch (requestCode) {
            case 4003:
                // Without a view there is no ticket row to rebuild.
                if (fragment.getView() == null) {
                    return;
                }
                setupTicketRow(fragment.getView());
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
