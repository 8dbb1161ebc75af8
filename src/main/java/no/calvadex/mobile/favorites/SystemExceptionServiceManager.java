/*
 * Reacts to server errors, handling only retryable ones. Code 904 records that an upgrade is
 * required, and code 1009 resets local data and replaces the device's instance id with a fresh
 * one. Other codes do nothing.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;
import android.os.SystemClock;

import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.payment.PaymentAlarms;
import no.calvadex.mobile.purchase.ValidTicketNotificationServiceManager;
import no.calvadex.mobile.model.CloudDeviceList;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.PhoneNumberEntry;
import no.calvadex.mobile.base.FareLimitPrefs;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.base.PreferencesBase;
import no.calvadex.mobile.base.UpgradeNotePrefs;
import no.calvadex.mobile.cloudbackup.CloudBackupStore;
import no.calvadex.mobile.util.Logger;

/**
 * This class is meant to manage backend exceptions.
 */
public final class SystemExceptionServiceManager {


    public static void handleServiceError(Context context, AppServerException exception) {

        if (exception.isRetryableServerError()) {
            int code = exception.code;

            if (code == 904) {
                UpgradeNotePrefs.Companion.writeUpgradeRequired(context);
            } else if (code == 1009) {
                long start = SystemClock.elapsedRealtime();
                ClientInfo info = ClientInfo.create(context);
                // The old instance name is read before the reset so that its cloud device entry
                // can be removed below.
                String instanceId = InstanceNamePrefs.Companion.getInstanceName(context);
                // The new id is requested before anything is deleted, so an exception here leaves
                // local data as it was.
                PhoneNumberEntry data = (PhoneNumberEntry) SecurityServiceManager.requestInstanceId(info).value;

                SecurityServiceManager.wipeDatabase(context);
                PreferencesBase.clearPrefs(context);

                // Alarms and ticket notifications are rebuilt after the wipe.
                PaymentAlarms.rescheduleAlarms(context);
                ValidTicketNotificationServiceManager.refresh(context, (Integer) null);

                CloudDeviceList localCloudDeviceList = CloudBackupStore.Companion.loadCloudDevices(context);
                // Removes the old device entry; backupCurrentDevice below adds one keyed by the
                // new entry's number.
                localCloudDeviceList.cloudDevices.remove(instanceId);
                CloudBackupStore.Companion.saveCloudDevices(localCloudDeviceList, context);

                SecurityServiceManager.saveInstanceId(context, data);
                SecurityServiceManager.backupCurrentDevice(data, context);
                FareLimitPrefs.putPrefBoolean("restoreChecked", true, context);

                Logger.logInfo("SystemExceptionServiceManager", "All tables and default preferences removed in " + (SystemClock.elapsedRealtime() - start) + "ms");
            }
        }
    }
}
