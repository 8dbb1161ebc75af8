/*
 * Upgrades the app database off the main thread by opening it readable, then clears the ticket
 * caches. startMigration picks the path. On Android 12 and up, a one-time WorkManager job runs
 * AppDatabaseMigratorWorker. Below that, a foreground IntentService does the same two steps under
 * a low-priority progress notification. isMigrationRunning looks for that running service by class
 * name.
 */
package no.calvadex.mobile.service

import android.app.ActivityManager
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl

import no.akt.aktbillett.R
import no.calvadex.mobile.db.AppDatabase
import no.calvadex.mobile.model.SyncType
import no.calvadex.mobile.purchase.TicketService
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.NotificationChannels

class AppDatabaseMigratorForegroundService : IntentService("UpgradeDB") {
    class AppDatabaseMigratorWorker(context: Context, workerParameters: WorkerParameters) :
        Worker(context, workerParameters) {
        override fun doWork(): Result {
            // These are the same two steps as onHandleIntent; exceptions from them are not caught
            // here, so WorkManager receives them.
            AppDatabase.companion.getReadableDatabase(applicationContext, null)
            TicketService.Companion.clearCaches(applicationContext, true, true)
            return Result.success()
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        try {
            // Run in the foreground with a progress notification on Android 8 and up
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The "progress" channel must exist before the notification is posted on Android 8
                // and up.
                NotificationChannels.createNotificationChannels(this)
                val builder = NotificationCompat.Builder(this, "progress")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(
                        getString(
                            R.string.dialog_upgradingDatabase_progressbar_title,
                            getString(R.string.app_name)
                        )
                    )

                builder.setPriority(NotificationCompat.PRIORITY_MIN)

                val notification = builder.build()
                // A service launched with startForegroundService must call startForeground
                // promptly or the system stops it; the notification id comes from
                // SyncType.DB_UPGRADE.
                startForeground(SyncType.DB_UPGRADE.code, notification)
            }

            // Preparing readable causes the database to upgrade
            AppDatabase.companion.getReadableDatabase(this, null)
            TicketService.Companion.clearCaches(this, true, true)

        } catch (ex: Exception) {
            // Failures are only logged, so the method still returns normally and IntentService
            // then stops itself.
            Logger.logThrowable(TAG, "Migrating database failed", ex)
        }
    }

    companion object {
        val TAG: String =
            AppDatabaseMigratorForegroundService::class.java.name

        fun startMigration(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The TAG tag labels the enqueued job in WorkManager.
                val request = OneTimeWorkRequest.Builder(AppDatabaseMigratorWorker::class.java)
                    .addTag(TAG)
                    .build()
                WorkManagerImpl.getInstance(context).enqueue(request)
            } else {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, AppDatabaseMigratorForegroundService::class.java)
                )
            }
        }

        fun isMigrationRunning(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Int.MAX_VALUE asks for every running service, and only a match on this service's
            // class name counts; a migration running as a worker is not a service and is not
            // reported.
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (AppDatabaseMigratorForegroundService::class.java.name ==
                    service.service.className) {
                    return true
                }
            }

            return false
        }
    }
}
