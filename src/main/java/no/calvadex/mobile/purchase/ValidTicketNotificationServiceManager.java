/*
 * Keeps the sticky ticket notification and its next wake-up alarm in line with the user's tickets
 * that are not yet valid or are valid. refresh loads those tickets and builds a
 * TicketNotificationSource from them, the anchor ticket and the current time. It then posts or
 * cancels the notification and stores the shown ticket's id. After that it cancels the pending
 * alarm and schedules a new one at the earliest upcoming status change or pre-expiry reminder. The
 * alarm intent carries the ticket id to notify about, or null for a plain status change. Any
 * exception is logged and swallowed, so a failure can leave the old notification and, depending on
 * where it happens, no alarm.
 */
package no.calvadex.mobile.purchase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.akt.aktbillett.R;
import no.calvadex.mobile.broadcastreceiver.TicketNotificationAlarmReceiver;
import no.calvadex.mobile.cloudbackup.TicketNotificationPreferences;
import no.calvadex.mobile.base.TicketNotificationPrefs;
import no.calvadex.mobile.favorites.AlarmScheduler;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.TicketNotificationBuilder;
import no.calvadex.mobile.model.SyncKey;
import no.calvadex.mobile.model.SyncType;
import no.calvadex.mobile.model.TimestampedOrder;
import no.calvadex.mobile.model.ProductGroup;
import no.calvadex.mobile.model.ProductGroupCache;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.notification.NotificationViews;
import no.calvadex.mobile.model.notification.TicketNotificationSource;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.ExceptionSentinel;

public class ValidTicketNotificationServiceManager extends AlarmScheduler {

    public static void refresh(Context context, Integer anchorTicket) {
        try {
            long sTimer = SystemClock.elapsedRealtime();
            // One timestamp is shared by the notification source and the alarm search, so both
            // judge tickets against the same instant.
            long now = System.currentTimeMillis();
            List<TicketWrapper> tickets = loadValidTickets(context);
            TicketNotificationSource source = new TicketNotificationSource(context, tickets, anchorTicket, now);
            if (source.hasTickets()) {
                NotificationViews views = TicketNotificationBuilder.buildNotification(source);
                showNotification(context, views, source);

                // The source can have tickets and still no selected ticket; a null id is stored
                // then.
                Integer ticketId = source.ticket == null ? null : source.ticket.ticket.id;
                TicketNotificationPrefs.setTicketIdReqNot(ticketId, context);
            } else {
                cancelNotification(context);
                TicketNotificationPrefs.setTicketIdReqNot(null, context);
            }

            // The old alarm is cancelled before the next one is computed, so at most one stays
            // pending.
            scheduleReceiver(context);

            // Find the next alarm after now.
            TimestampedOrder alarm = findNextAlarm(context, tickets, now);
            if (alarm != null) {
                scheduleAlarm(context, alarm);
            }

            Logger.logInfo("ValidTicketNotificationServiceManager", "Updated sticky ticket notification and alarm done in " + (SystemClock.elapsedRealtime() - sTimer) + "ms");
        } catch (Exception e) {
            Logger.logThrowable("ValidTicketNotificationServiceManager", "Creating/updating sticky notification failed", e);
        }
    }

    private static List<TicketWrapper> loadValidTickets(Context context) {
        try {
            PurchaseQuery query = new PurchaseQuery();
            query.setPurchaseKind(PurchaseQuery.PurchaseKind.TICKETS);
            // Hidden tickets are included, so hiding a ticket does not remove it from the
            // notification or its alarms.
            query.setShowHidden(true);
            query.setTicketTypes(new TicketDisplayStatus[]{
                    TicketDisplayStatus.BEFORE_VALID,
                    TicketDisplayStatus.VALID
            });
            List<TicketWrapper> tickets = new ArrayList<>();
            for (PurchaseWrapper wrapper : PurchaseList.Companion.loadPurchases(context, query, CacheServiceManager.FetchPolicy.WITH_FALLBACK)) {
                if (wrapper instanceof TicketWrapper) {
                    tickets.add((TicketWrapper) wrapper);
                }
            }
            return tickets;
        } catch (AppException e) {
            // An AppException caused by ExceptionSentinel counts as "no tickets". Any other
            // AppException is rethrown and ends up in refresh's catch.
            if (e.getCause() instanceof ExceptionSentinel) {
                return new ArrayList<>();
            }
            throw e;
        }
    }

    private static TimestampedOrder findNextAlarm(Context context, List<TicketWrapper> tickets, long now) {
        // Earliest alarm time found so far; Long.MAX_VALUE means none.
        long steps = Long.MAX_VALUE;
        Integer notifyTicketId = null;

        for (TicketWrapper ticket : tickets) {
            long expiryAlarm = getNextChangeMs(ticket, now);
            // A status change replaces the earliest time only if it is strictly earlier, and it
            // clears the notify id because a plain change alerts no one.
            if (expiryAlarm != 0 && expiryAlarm < steps) {
                steps = expiryAlarm;
                notifyTicketId = null;
            }

            long expiryNotificationAlarm = getTicketAlarmTime(context, ticket, now);
            // The <= lets a reminder at the same instant as a status change win and carry its
            // ticket id. Example: status change at 12:00 and reminder at 11:50 give 11:50 with
            // that ticket's id.
            if (expiryNotificationAlarm != 0 && expiryNotificationAlarm <= steps) {
                steps = expiryNotificationAlarm;
                notifyTicketId = ticket.ticket.id;
            }
        }

        if (steps == Long.MAX_VALUE) {
            return null;
        }
        return new TimestampedOrder(steps, notifyTicketId);
    }

    /**
     * The next time after now at which the ticket's status changes (ValidStatus): its start while
     * pending, its expiry while valid; 0 when it will not change any more.
     */
    private static long getNextChangeMs(TicketWrapper ticket, long now) {
        // A result of 0 means findNextAlarm ignores the ticket's status changes.
        if (ticket.hasActivation() || ticket.hasDeactivation()) {
            return 0;
        }
        if (ticket.getCreatedMs() > now) {
            return ticket.getCreatedMs();
        }
        // Example: created 10:00, expiry 11:00, now 10:30 gives 11:00; with now 11:30 it gives 0.
        return ticket.getExpiryMs() >= now ? ticket.getExpiryMs() : 0;
    }

    private static long getTicketAlarmTime(Context context, TicketWrapper ticket, long now) {
        Long alternativeDelayMillis = getAlternativeDelayMillis(context, ticket.productTemplate.productTypeId);
        // Null means reminders are off for this product type, so there is no reminder alarm.
        if (alternativeDelayMillis == null) {
            return 0;
        }
        // Example: expiry 12:00 with 15 minutes gives 11:45. If now is 11:50, it returns 0, so
        // past reminders are dropped.
        long delay = ticket.getExpiryMs() - alternativeDelayMillis;
        if (delay < now) {
            return 0;
        }
        return delay;
    }

    private static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the same id used by notify in showNotification, so it removes the sticky
        // notification.
        notificationManager.cancel(SyncType.TICKET_NOTIFICATION.code);
    }

    private static void scheduleReceiver(Context context) {
        // Cancels the pending notification alarm, if any.
        Intent intent = new Intent(context, TicketNotificationAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getNotificationId().getSyncId(), intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        cancelAlarm(context, pendingIntent);
    }

    private static void showNotification(Context context, NotificationViews views, TicketNotificationSource source) {
        // A change in the source makes the notification alert the user and use the expiration
        // channel.
        boolean showAlertFlags = source.changed;
        boolean noTickets = source.ticket == null;
        boolean useAlternativeLargeIcon = showAlertFlags || (source.ticket != null && source.ticket.isExpired());
        // "tickets_valid" is used only when no ticket is shown and nothing changed.
        String channelId = showAlertFlags || !noTickets ? "tickets_expiration" : "tickets_valid";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(useAlternativeLargeIcon ? R.drawable.ic_notification_att : R.drawable.ic_notification)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(views.contentIntent)
                .setStyle(views.style)
                .setContentTitle(context.getString(R.string.ticket_notification_title))
                .setColor(context.getColor(R.color.notification_accent_color))
                .setCustomBigContentView(views.bigContentView)
                .setCustomContentView(views.collapsedViews)
                .setDeleteIntent(views.expandedIntent)
                .setOngoing(false);
        // A change gets the default sound, vibration and lights. Otherwise setOnlyAlertOnce keeps
        // repeated updates silent.
        if (showAlertFlags) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        } else {
            builder.setOnlyAlertOnce(true);
        }
        // With no ticket, the notification stays ongoing at low priority. With a ticket, it has
        // high priority and stays dismissible (setOngoing(false) above).
        if (noTickets) {
            builder.setOngoing(true);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        if (views.action != null) {
            builder.addAction(views.action);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // The fixed id replaces any earlier ticket notification instead of stacking a new one.
        notificationManager.notify(SyncType.TICKET_NOTIFICATION.code, notification);
        Analytics.AnalyticsEvents.logNotificationPosted(context, source.ticket);
        Logger.logInfo("ValidTicketNotificationServiceManager", "Notification updated/created");
    }

    public static void scheduleAlarm(Context context, TimestampedOrder alarm) {
        Intent intent = TicketNotificationAlarmReceiver.createIntent(context, 1, alarm.index);
        // The alarm fires one second after the timestamp, so a refresh at that moment sees the
        // time as past. getNextChangeMs and getTicketAlarmTime both drop earlier times, so the
        // same alarm is not found again.
        scheduleWhileIdle(context, alarm.timestamp + 1000, getNotificationId(), intent);
        Logger.logInfo("ValidTicketNotificationServiceManager", "Alarm created to create/update ticket notification and ticket widget at " + new Date(alarm.timestamp) + ". Notify user: " + alarm.index);
    }

    private static SyncKey getNotificationId() {
        // The same key is used for scheduling in scheduleAlarm and for the lookup in
        // scheduleReceiver, so the cancel matches.
        return new SyncKey(SyncType.TICKET_NOTIFICATION, 1L);
    }

    /**
     * Returns null if the cache is empty, the type is not enabled, or its group is missing.
     * Otherwise the user's minutes become milliseconds, for example 10 gives 600,000.
     */
    public static Long getAlternativeDelayMillis(Context context, int productGroupId) {
        CacheKey query = new CacheKey(CachedData.DataType.TICKET_NOTIFICATION_ALTERNATIVES, CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE);
        ProductGroupCache enabledGroups = (ProductGroupCache) CacheServiceManager.getCache(context, query, null).value;
        if (enabledGroups == null || !enabledGroups.getEnabledProductTypeIds(context).contains(productGroupId)) {
            return null;
        }
        ProductGroup group = enabledGroups.getGroup(productGroupId);
        if (group == null) {
            return null;
        }
        long minutesBeforeExpiry = TicketNotificationPreferences.getTicketNotificationMinutes(context, group);
        return minutesBeforeExpiry * 60L * 1000L;
    }
}
