/*
 * Posts a notification for a stored payment agreement when an alarm broadcast names it by
 * reference. onReceive only reads the reference and hands it to a background task. The task loads
 * the cached payment types and scans stored payment details for the matching agreement. While a
 * database migration runs it reschedules the alarm; otherwise it removes the agreement's encoded
 * id from AgreementPrefs and posts the notification. The notification opens settings on top of
 * MainActivity, and an analytics event follows when statistics are accepted.
 */
package no.calvadex.mobile.broadcastreceiver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.MainActivity
import no.calvadex.mobile.activity.fragment.SettingsFragment
import no.calvadex.mobile.db.query.TicketFilter
import no.calvadex.mobile.favorites.CacheServiceManager
import no.calvadex.mobile.model.PaymentReference
import no.calvadex.mobile.model.cache.CacheKey
import no.calvadex.mobile.model.cache.CachedData
import no.calvadex.mobile.model.cache.data.PaymentTypeCache
import no.calvadex.mobile.payment.PaymentAlarms
import no.calvadex.mobile.payment.PaymentStore
import no.calvadex.mobile.model.SyncType
import no.calvadex.mobile.base.AgreementPrefs
import no.calvadex.mobile.cloudbackup.StatisticsPreferences
import no.calvadex.mobile.service.AppDatabaseMigratorForegroundService
import no.calvadex.mobile.util.DateFormats
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.analytics.Analytics
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat

class AgreementNotificationAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        // The alarm intent must carry the reference under the paymentReference extra; without it,
        // no task is started.
        val paymentRef = intent.extras?.getString("paymentReference")
        if (paymentRef == null) {
            Logger.logDebug(TAG, "Cannot create notification - agreement ID is missing!")
            return
        }

        ShowAgreementNotificationTask(context).execute(paymentRef)
    }

    private class ShowAgreementNotificationTask(context: Context) : AsyncTask<String, Any?, Any?>() {

        /**
         * Held weakly so the pending task does not keep the context alive; a cleared reference
         * ends the task with a log line.
         */
        private val contextRef = WeakReference(context)

        override fun doInBackground(vararg paymentReferenceArray: String): Any? {
            val context = contextRef.get()
            if (context == null) {
                Logger.logDebug(TAG, "Missing context")
                return null
            }

            // Only the first argument is read, matching the single reference passed by onReceive.
            val paymentRef = paymentReferenceArray[0]

            // ref_enc is encrypted with a new IV each time, so the stored agreement is the one
            // whose reference decrypts to the alarm's
            val types = CacheServiceManager.getCache<PaymentTypeCache>(context, CacheKey(CachedData.DataType.PAYMENT_TYPES,
                CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE), null).value as PaymentTypeCache
            // Rows are read lazily and the scan stops at the first matching reference, so later
            // rows are never built; use closes the cursor either way.
            val payment = PaymentStore.queryPaymentDetails(TicketFilter(), types).cursor.use { c ->
                generateSequence { if (c.moveToNext()) PaymentReference(c, types) else null }.firstOrNull { it.reference == paymentRef }
            }
            if (payment == null) {
                Logger.logDebug(TAG,
                    "Cannot create notification - agreement with ID $paymentRef not found!")
                return null
            }

            if (AppDatabaseMigratorForegroundService.isMigrationRunning(context)) {
                Logger.logInfo(TAG,
                    "Database upgrade is running, rescheduling agreement notification alarm")
                // Retries 60000 ms, one minute, from now and skips this round entirely.
                PaymentAlarms.scheduleAlarm(context, payment, System.currentTimeMillis() + 60000L)
                return null
            }

            val agreementIds = AgreementPrefs.getAgreementIds(context!!)
            // The id is removed before posting, so the stored list no longer holds this agreement
            // once its notification is out.
            agreementIds.remove(SyncType.PAYMENT_AGREEMENT_NOTIFICATION.encodeId(payment.id))
            AgreementPrefs.setAgreementIds(agreementIds, context)

            val intent = SettingsFragment.createActivityIntent(context)
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addParentStack(MainActivity::class.java)
            stackBuilder.addNextIntent(intent)
            val builder = NotificationCompat.Builder(context, "agreements")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.ticket_notification_title))
                .setContentText(context.getString(R.string.agreement_notification_text,
                    payment.getDescription(context), payment.getExpirationText()))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(context.getColor(R.color.notification_accent_color))
            builder.setStyle(NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.agreement_notification_text,
                    payment.getDescription(context), payment.getExpirationText())))
            // The same encoded id serves as notification id and pending-intent request code, so a
            // new alarm for the same agreement replaces its earlier notification.
            val notificationId = SyncType.PAYMENT_AGREEMENT_NOTIFICATION.encodeId(payment.id)
            // FLAG_ONE_SHOT lets the intent fire once, FLAG_UPDATE_CURRENT refreshes the extras of
            // a matching pending intent, and FLAG_IMMUTABLE keeps senders from altering it.
            builder.setContentIntent(stackBuilder.getPendingIntent(notificationId,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            builder.setAutoCancel(true)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, builder.build())

            if (StatisticsPreferences.isStatisticsAccepted(context)) {
                val bundle = Bundle()
                bundle.putString("type", "payment_card")
                // lastUsed is written as day.month.year hours:minutes in the Oslo time zone,
                // whatever the device's own time zone is.
                val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locales.NO_LOCALE)
                format.timeZone = DateFormats.osloTimeZone
                bundle.putString("last_used", format.format(payment.lastUsed))
                Analytics.AnalyticsEvents.sendEvent(context, "notification_posted", bundle)
            }
            Logger.logInfo(TAG, "Notification for agreement ${payment.getDescription(context)} added")

            // Every path returns null.
            return null
        }
    }

    companion object {

        private const val TAG = "ANAR"
    }
}
