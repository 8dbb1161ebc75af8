/*
 * Keeps one background alarm that wakes TicketSyncAlarmReceiver when a ticket's refresh window
 * ends. schedule cancels any alarm already set, then schedules a new one at the earliest refresh
 * expiry among refreshable tickets that are not yet valid or are valid. getTicketsNeedingUpdate
 * first loads the profiles cache and gives an empty list if that fails. A time of zero means there
 * is nothing to sync, so no alarm is left. The cancel path and the schedule path build the same
 * PendingIntent (same receiver and request code), which is how the cancel finds the earlier alarm.
 */
package no.calvadex.mobile.purchase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.calvadex.mobile.broadcastreceiver.TicketSyncAlarmReceiver;
import no.calvadex.mobile.favorites.AlarmScheduler;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.SyncType;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.room.TicketView;
import no.calvadex.mobile.db.query.TicketQuery;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.ExceptionSentinel;

public final class TicketSyncServiceManager extends AlarmScheduler {

    public static void schedule(Context context) {
        // Cancelling first means that when no ticket needs refreshing, the time is 0,
        // scheduleSyncAlarm returns early, and no alarm stays behind.
        cancelSyncAlarm(context);
        scheduleSyncAlarm(context, getNextSyncTime(context));
    }

    private static void cancelSyncAlarm(Context context) {
        // FLAG_NO_CREATE only looks up an existing PendingIntent; it never creates one.
        cancelAlarm(context, createSyncIntent(context, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }

    private static long getNextSyncTime(Context context) {
        List<TicketView> tickets = getTicketsNeedingUpdate(context);
        if (tickets.isEmpty()) {
            return 0;
        }

        // Long.MAX_VALUE marks "none found". Example: refresh expiries of 10:00 and 09:30 give
        // 09:30.
        long result = Long.MAX_VALUE;
        for (TicketView ticketViewModel : tickets) {
            if (!ticketViewModel.isRefreshable()) {
                continue;
            }
            long nextSyncTimeMillis = ticketViewModel.getRefreshExpiresAt();
            if (nextSyncTimeMillis < result) {
                result = nextSyncTimeMillis;
            }
        }
        if (result == Long.MAX_VALUE) {
            return 0;
        }

        Logger.logInfo("TicketSyncServiceManager", "Next ticket sync at " + new Date(result));
        return result;
    }

    public static List<TicketView> getTicketsNeedingUpdate(Context context) {
        try {
            // The cached value is discarded; only a failure matters here, and it turns into an
            // empty list. Expired data is accepted.
            CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.PROFILES, CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE), null);
        } catch (AppException | ExceptionSentinel e) {
            return new ArrayList<>();
        }

        TicketQuery query = new TicketQuery();
        // Only tickets that are not yet valid or are currently valid are considered.
        query.filters = (new TicketDisplayStatus[]{
                TicketDisplayStatus.BEFORE_VALID,
                TicketDisplayStatus.VALID
        });
        Holder<List<TicketView>> result = TicketService.Companion.getTickets(
                context,
                query,
                CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE);
        if (result.value == null) {
            return new ArrayList<>();
        }
        List<TicketView> filtered = new ArrayList<>();
        for (TicketView ticket : result.value) {
            if (ticket.isRefreshable()) {
                filtered.add(ticket);
            }
        }
        Logger.logInfo("TicketSyncServiceManager", filtered.size() + " tickets need update");
        return filtered;
    }

    public static void scheduleSyncAlarm(Context context, long time) {
        // Zero or negative means no sync is needed, which is what getNextSyncTime returns when no
        // ticket qualifies.
        if (time <= 0) {
            return;
        }
        // Add a random delay of up to 105 minutes when the time lies in the future.
        if (time > System.currentTimeMillis()) {
            // Times already in the past get no delay. Example: a random value of 0.5 adds 0.5 ×
            // 6,300,000 = 3,150,000 ms (52.5 minutes). The maximum fits in an int.
            time += (int) (Math.random() * 105 * 60 * 1000);
        }

        // FLAG_UPDATE_CURRENT keeps the same PendingIntent identity, so the new alarm replaces the
        // old one instead of adding a second.
        scheduleWindow(context, time, createSyncIntent(context, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Logger.logInfo("TicketSyncServiceManager", "Ticket sync alarm created with 30min interval from " + new Date(time));
    }

    private static PendingIntent createSyncIntent(Context context, int flags) {
        Intent intent = new Intent(context, TicketSyncAlarmReceiver.class);
        // This request code identifies the sync alarm. Cancel and schedule must use the same code
        // for the cancel to match.
        return PendingIntent.getBroadcast(context,
                SyncType.TICKET_SYNC.encodeId(1L),
                intent,
                flags);
    }
}
