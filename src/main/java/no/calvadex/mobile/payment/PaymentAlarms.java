/*
 * Rebuilds the payment notification alarms from the local payment store. rescheduleAlarms loads
 * the payment type cache and cancels the broadcast alarm for every agreement id saved in
 * AgreementPrefs. When notifications are enabled, it then queries the payments that fall within
 * the notification window, schedules one alarm per row through scheduleAlarm, and saves the new
 * set of ids back to AgreementPrefs. The ids saved here are the ones the next run cancels, so the
 * cancel and save steps work as a pair.
 */
package no.calvadex.mobile.payment;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import no.calvadex.mobile.broadcastreceiver.AgreementNotificationAlarmReceiver;
import no.calvadex.mobile.db.query.TicketFilter;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.SyncKey;
import no.calvadex.mobile.model.SyncType;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.base.AgreementPrefs;
import no.calvadex.mobile.cloudbackup.PaymentNotificationPreferences;
import no.calvadex.mobile.favorites.AlarmScheduler;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.util.JoinKt;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.CalendarUtilsKt;

/**
 * Responsible for handling payment notification alarms
 */
public class PaymentAlarms extends AlarmScheduler {
    /**
     * Reschedules local payment reference alarms and stores the IDs of the agreements that have an alarm set.
     */
    public static void rescheduleAlarms(final Context context) {
        // Every exception thrown below reaches the final catch, which logs it and rethrows it as
        // an AppException.
        try {
            long start = SystemClock.elapsedRealtime();
            final PaymentTypeCache paymentTypes;
            try {
                // If the cache lookup throws an AppException, the method returns before cancelling
                // anything, so the existing alarms stay in place.
                paymentTypes = (PaymentTypeCache) CacheServiceManager.getCache(context,
                        new CacheKey(CachedData.DataType.PAYMENT_TYPES, CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED_FALLBACK_ON_LANGUAGE), null)
                        .value;
            } catch (AppException e) {
                // Without payment types no alarms are updated
                return;
            }

            // A null cache value also returns early and leaves the current alarms untouched.
            if (paymentTypes == null) return;

            Set<Integer> agreementsIds = AgreementPrefs.getAgreementIds(context);
            Intent intent = new Intent(context, AgreementNotificationAlarmReceiver.class);

            for (int ticketId : agreementsIds) {
                // With FLAG_NO_CREATE, getBroadcast only looks up an existing PendingIntent for
                // this request code and returns null when there is none, so no new intent is
                // created just to cancel it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ticketId, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                cancelAlarm(context, pendingIntent);
            }

            if (!PaymentNotificationPreferences.isPaymentNotificationEnabled(context)) {
                // Emptying the stored set after cancelling leaves the next run with nothing to
                // cancel.
                AgreementPrefs.setAgreementIds(new HashSet<>(), context);
                Logger.logInfo("PaymentNotificationAlarmServiceManager", "All alarms removed in " + (SystemClock.elapsedRealtime() - start) + "ms");
                return;
            }

            // Notification period in milliseconds; a margin of 4.5 hours is added
            long payNotificationPeriodLength = PaymentNotificationPreferences.getPaymentNotificationDays(context) * 1440L * 60L * 1000L;
            final TicketFilter query = new TicketFilter();

            // The cutoff is now + days × 86,400,000 + 16,200,000 ms. For 3 days this is now +
            // 259,200,000 + 16,200,000 = now + 275,400,000 ms.
            query.expiration = System.currentTimeMillis() + payNotificationPeriodLength + 16200000L;

            final Cursor paymentCursor = PaymentStore.queryPaymentDetails(query, paymentTypes).cursor;
            final Set<Integer> currentValidAgreementIds = new HashSet<>();

            try {
                while (paymentCursor.moveToNext()) {
                    PaymentReference reference = new PaymentReference(paymentCursor, paymentTypes);

                    Calendar expirationCal = Calendar.getInstance();
                    expirationCal.setTimeInMillis(reference.expiration);

                    // The alarm time is derived from the calendar after clearTime, not from the
                    // raw expiration.
                    CalendarUtilsKt.clearTime(expirationCal);
                    payNotificationPeriodLength =
                            PaymentNotificationPreferences.getPaymentNotificationDays(context) * 1440L * 60L * 1000L;

                    // For 2 days and an adjusted expiration T, the alarm is at T − 172,800,000 −
                    // 16,200,000 = T − 189,000,000 ms, which is 52.5 hours earlier.
                    long alarmTimeHour = expirationCal.getTimeInMillis() -
                            payNotificationPeriodLength - 16200000L;
                    SyncKey syncKey = new SyncKey(SyncType.PAYMENT_AGREEMENT_NOTIFICATION, reference.id);

                    scheduleAlarm(context, reference, alarmTimeHour);
                    // The SyncKey is built from the same type and reference id that scheduleAlarm
                    // uses, so the recorded id equals the one scheduleAlarm returns.
                    currentValidAgreementIds.add(syncKey.getSyncId());
                }
            } finally {
                // The cursor is closed even when reading or scheduling a row throws.
                paymentCursor.close();
            }

            AgreementPrefs.setAgreementIds(currentValidAgreementIds, context);

            Logger.logInfo("PaymentNotificationAlarmServiceManager", "All alarms updated in " + (SystemClock.elapsedRealtime() - start)
                    + "ms. Current agreement IDs with alarm set: " + JoinKt.joinCollection(currentValidAgreementIds, ", "));
        } catch (Exception e) {
            Logger.logException("PaymentNotificationAlarmServiceManager", "Update alarms failed", e);
            // An AppException is rethrown unchanged, and any other exception is wrapped in one.
            if (e instanceof AppException) {
                throw ((AppException) e);
            } else {
                throw new AppException(e);
            }
        }
    }

    /**
     * Schedule alarm for payment reference
     *
     * @param context   {@link Context}
     * @param reference Payment reference
     * @param timeStamp Time stamp for alarm to trigger
     * @return Alarm id
     */
    public static int scheduleAlarm(final Context context, final PaymentReference reference, final long timeStamp) {
        // The alarm intent carries the reference string, and the SyncKey built from the reference
        // id identifies the alarm passed to scheduleWhileIdle.
        final Intent containerIntent = createAlarmIntent(context, reference.reference);
        SyncKey syncKey = new SyncKey(SyncType.PAYMENT_AGREEMENT_NOTIFICATION, reference.id);

        scheduleWhileIdle(context, timeStamp, syncKey, containerIntent);
        Logger.logInfo("PaymentNotificationAlarmServiceManager", "Alarm created for agreement " + syncKey.ticketId + " at " + new Date(timeStamp));
        return syncKey.getSyncId();
    }

    private static Intent createAlarmIntent(final Context context, final String reference) {
        // This targets the same receiver class as the intent that rescheduleAlarms uses to look up
        // alarms for cancelling.
        final Intent containerIntent = new Intent(context, AgreementNotificationAlarmReceiver.class);
        containerIntent.putExtra("paymentReference", reference);

        return containerIntent;
    }
}
