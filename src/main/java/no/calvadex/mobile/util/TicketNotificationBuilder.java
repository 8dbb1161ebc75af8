/*
 * Builds the small and large RemoteViews, the tap intent and the dismissal broadcast for a ticket
 * notification from a TicketNotificationSource. buildNotification picks the first status group, in
 * the order VALID, BEFORE_VALID, INVALID, that has tickets. It uses the single-ticket layouts when
 * that group holds one matching ticket, and the counted multiple-ticket layouts otherwise. When
 * source.ticket is set, it decides the validity or expiry line and is the ticket the renew button
 * targets. Each button and tap opens the proxy activity with its own request code.
 */
package no.calvadex.mobile.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.TicketNotificationProxyActivity;
import no.calvadex.mobile.broadcastreceiver.TicketNotificationAlarmReceiver;
import no.calvadex.mobile.model.notification.NotificationViews;
import no.calvadex.mobile.model.notification.TicketNotificationSource;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.model.ticket2.ValidStatus;
import no.calvadex.mobile.purchase.ValidTicketNotificationServiceManager;

public final class TicketNotificationBuilder {

    public static NotificationViews buildNotification(TicketNotificationSource source) {
        // Callers must check hasTickets first; an empty source throws.
        if (!source.hasTickets()) throw new IllegalStateException("No content");
        RemoteViews notification;
        RemoteViews largeNotification;
        PendingIntent pendingIntent;

        // First status group, in order of priority, that contains tickets
        TicketDisplayStatus statusGroup = null;
        // Keeps the chosen group's count after the loop breaks, and that count is reused below.
        int groupCount = 0;
        // Priority order: for example, 0 valid and 2 before-valid tickets pick BEFORE_VALID with
        // groupCount 2.
        for (TicketDisplayStatus g : new TicketDisplayStatus[] {TicketDisplayStatus.VALID, TicketDisplayStatus.BEFORE_VALID, TicketDisplayStatus.INVALID}) {
            groupCount = source.countByType(g);
            if (groupCount > 0) {
                statusGroup = g;
                break;
            }
        }
        // Reached when hasTickets is true but none of the three groups counts a ticket.
        if (statusGroup == null) throw new IllegalStateException("No valid group");

        // True only when the group holds exactly one ticket and source.ticket is absent or in the
        // same group at timeMillis. For example, one valid ticket with an expired source.ticket
        // falls through to the multiple layout.
        boolean oneValid = groupCount == 1 && (source.ticket == null || source.ticket.getDisplayStatus(source.timeMillis) == statusGroup);
        if (oneValid) {
            TicketWrapper ticket = source.findByType(statusGroup);
            // A null here means findByType disagrees with countByType for the same group.
            if (ticket == null) throw new IllegalStateException();

            notification = createSingleTicketViews(source.context, ticket, source.ticket, source.timeMillis);
            largeNotification = createSingleTicketLargeViews(source.context, ticket, source.ticket, source.timeMillis);

            // Code 2 is used only when the shown ticket is source.ticket itself and can be renewed
            // at timeMillis; otherwise code 1 is used.
            boolean singleExtend = ticket.equals(source.ticket) && ticket.isRenewable(source.timeMillis);
            pendingIntent = createActivityIntent(source.context, singleExtend ? 2 : 1, ticket);
        } else {
            notification = createMultipleTicketsViews(source, statusGroup);
            largeNotification = createMultipleTicketsLargeViews(source, statusGroup);
            // Tapping the multiple-ticket view sends code 1 with no ticket.
            pendingIntent = createActivityIntent(source.context, 1, null);
        }

        PendingIntent deleteAlarmIntent = createAlarmIntent(source.context);

        return new NotificationViews(notification, largeNotification, pendingIntent, deleteAlarmIntent);
    }

    private static PendingIntent createActivityIntent(Context context, int requestCode, TicketWrapper ticket) {
        Intent intent = TicketNotificationProxyActivity.createIntent(context, requestCode, ticket);
        // The request code is both passed to the proxy activity and used as the PendingIntent
        // request code. Each code therefore keeps its own PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its extras.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent createAlarmIntent(Context context) {
        // Broadcasts code 2 with no ticket to TicketNotificationAlarmReceiver under the fixed
        // request code 99.
        return PendingIntent.getBroadcast(context, 99, TicketNotificationAlarmReceiver.createIntent(context, 2, null), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean isRenewalWindowOpen(Context context, TicketWrapper ticket, long currentTimeMillis) {
        // Window length per product type; null means no window, so the text never turns red.
        Long windowMillis = ValidTicketNotificationServiceManager.getAlternativeDelayMillis(context, ticket.productTemplate.productTypeId);
        if (windowMillis == null) return false;
        // Strictly after expiry minus window. With expiry at 10:00 and a 30-minute window, 09:45
        // gives true, while 09:30 and 09:20 give false.
        return currentTimeMillis > ticket.getExpiryMs() - windowMillis;
    }

    private static RemoteViews createSingleTicketViews(Context context, TicketWrapper ticket, TicketWrapper ticket2, long currentTimeMillis) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ticket_notification_single_ticket);

        views.setTextViewText(R.id.name_txt, ticket.getDescription() + ", " + ticket.formatZones(", "));

        // A source.ticket other than the shown ticket replaces the validity text with that
        // ticket's expiry text.
        TicketWrapper validityExtent = (ticket2 != null) ? ticket2 : ticket;
        if (validityExtent.equals(ticket)) {
            setValidInfo(context, validityExtent, currentTimeMillis, views);
        } else {
            setExpiryInfo(context, validityExtent, currentTimeMillis, views);
        }

        // The banner follows the shown ticket's own status, not source.ticket.
        setBannerStatus(views, ticket.getStatus(currentTimeMillis));

        return views;
    }

    private static RemoteViews createMultipleTicketsViews(TicketNotificationSource source, TicketDisplayStatus statusGroup) {
        Context context = source.context;
        int count = source.countByType(statusGroup);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ticket_notification_multiple_tickets);
        // Only the VALID group uses the valid plural; BEFORE_VALID and INVALID both use the
        // pending plural, e.g. count 3 as both quantity and format argument.
        views.setTextViewText(R.id.status_txt, context.getResources().getQuantityString(statusGroup == TicketDisplayStatus.VALID ? R.plurals.x_valid_tickets : R.plurals.x_pending_tickets, count, count));

        // An INVALID group also gets the PENDING banner.
        setBannerStatus(views, statusGroup == TicketDisplayStatus.VALID ? ValidStatus.VALID : ValidStatus.PENDING);


        TicketWrapper ticket = source.ticket;

        // Without source.ticket there is no expiry line to show.
        views.setViewVisibility(R.id.valid_info_txt, ticket == null ? View.GONE : View.VISIBLE);

        if (ticket != null) {
            setExpiryInfo(context, ticket, source.timeMillis, views);
        }
        return views;
    }

    private static void setBannerStatus(RemoteViews views, ValidStatus validStatus) {
        // Maps the ValidStatus to a TicketDisplayStatus and applies its bannerRes through
        // RemoteViews' reflective setBackgroundResource call.
        views.setInt(R.id.banner, "setBackgroundResource", (TicketDisplayStatus.Companion.fromValidStatus(validStatus)).bannerRes);
    }

    private static RemoteViews createSingleTicketLargeViews(Context context, TicketWrapper ticket, TicketWrapper ticket2, long currentTimeMillis) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ticket_notification_single_ticket_large);

        TicketWrapper ticketValidityWrapper = (ticket2 != null) ? ticket2 : ticket;

        // The settings button uses code 4 with the shown ticket.
        views.setOnClickPendingIntent(R.id.settings_btn, createActivityIntent(context, 4, ticket));

        // Renewability and the renew target come from source.ticket when present, so the button
        // may renew a ticket other than the one named.
        boolean renewable = ticketValidityWrapper.isRenewable(currentTimeMillis);
        views.setViewVisibility(R.id.renew_btn, renewable ? View.VISIBLE : View.GONE);
        if (renewable) {
            views.setOnClickPendingIntent(R.id.renew_btn, createActivityIntent(context, 3, ticketValidityWrapper));
        }

        views.setTextViewText(R.id.name_txt, ticket.getDescription() + ", " + ticket.formatZones(", "));
        views.setTextViewText(R.id.zone_txt, ticket.getZoneInfo(context, false).toString());


        if (ticketValidityWrapper.equals(ticket)) {
            setValidInfo(context, ticketValidityWrapper, currentTimeMillis, views);
        } else {
            setExpiryInfo(context, ticketValidityWrapper, currentTimeMillis, views);
        }

        setBannerStatus(views, ticket.getStatus(currentTimeMillis));

        return views;
    }

    private static void setValidInfo(Context context, TicketWrapper ticket, long currentTimeMillis, RemoteViews views) {
        views.setTextViewText(R.id.valid_info_txt, ticket.getValidTimeLoose(context, currentTimeMillis).toString());
        // Red once the renewal window is open, medium gray before.
        views.setTextColor(R.id.valid_info_txt, context.getColor(isRenewalWindowOpen(context, ticket, currentTimeMillis) ? R.color.red : R.color.font_gray_medium));
    }

    private static void setExpiryInfo(Context context, TicketWrapper ticket, long currentTimeMillis, RemoteViews views) {
        // Expiry text is always red, unlike setValidInfo.
        views.setTextColor(R.id.valid_info_txt, context.getColor(R.color.red));

        // The expired text is used when the ticket is INVALID at currentTimeMillis, the expiring
        // text otherwise. Both are filled with the description and the formatted expiry date and
        // time.
        int textId = (ticket.getDisplayStatus(currentTimeMillis) == TicketDisplayStatus.INVALID) ? R.string.ticket_expired_notification_text : R.string.ticket_expiration_notification_text;
        CharSequence formattedDate = DateFormats.formatDateAndTime(ticket.getExpiryMs(), context);
        views.setTextViewText(R.id.valid_info_txt, context.getString(textId, ticket.getDescription(), formattedDate));
    }

    private static RemoteViews createMultipleTicketsLargeViews(TicketNotificationSource source, TicketDisplayStatus statusGroup) {
        Context context = source.context;
        int count = source.countByType(statusGroup);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ticket_notification_multiple_tickets_large);

        // The settings button uses code 4 with no ticket.
        views.setOnClickPendingIntent(R.id.settings_btn, createActivityIntent(context, 4, null));

        TicketWrapper ticket = source.ticket;

        // The renew button appears only for a renewable source.ticket, never for the grouped
        // tickets themselves.
        boolean renewable = (ticket != null && ticket.isRenewable(source.timeMillis));
        views.setViewVisibility(R.id.renew_btn, renewable ? View.VISIBLE : View.GONE);
        if (renewable) {
            views.setOnClickPendingIntent(R.id.renew_btn, createActivityIntent(source.context, 3, ticket));
        }

        views.setTextViewText(R.id.status_txt, context.getResources().getQuantityString(statusGroup == TicketDisplayStatus.VALID ? R.plurals.x_valid_tickets : R.plurals.x_pending_tickets, count, count));

        setBannerStatus(views, statusGroup == TicketDisplayStatus.VALID ? ValidStatus.VALID : ValidStatus.PENDING);

        views.setViewVisibility(R.id.valid_info_txt, ticket == null ? View.GONE : View.VISIBLE);

        if (ticket != null) {
            setExpiryInfo(context, ticket, source.timeMillis, views);
        }

        return views;
    }
}
