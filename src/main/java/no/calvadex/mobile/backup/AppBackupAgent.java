/*
 * Android backup agent that backs up the "backup_preference" shared preferences and, on restore,
 * merges the cloud device list held before the restore with the one that comes back from the
 * backup.
 */
package no.calvadex.mobile.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import no.calvadex.mobile.cloudbackup.CloudBackupStore;
import no.calvadex.mobile.model.CloudDeviceList;

public class AppBackupAgent extends BackupAgentHelper {

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        // Devices stored before the restore are kept; restored entries are merged on top.
        CloudDeviceList oldCloudDeviceList = CloudBackupStore.Companion.loadCloudDevices(this);
        // The old list has to be loaded before this call, because the helper's restore may
        // overwrite the stored device data.
        super.onRestore(data, appVersionCode, newState);
        CloudDeviceList currentCloudDeviceList = CloudBackupStore.Companion.loadCloudDevices(this);
        // putAll lets a restored entry replace an old entry with the same key, while keys found
        // only in the old list survive.
        oldCloudDeviceList.cloudDevices.putAll(currentCloudDeviceList.cloudDevices);
        CloudBackupStore.Companion.saveCloudDevices(oldCloudDeviceList, this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The key given to addHelper tags this helper's data in the backup set, so renaming it
        // would stop existing backups from restoring into this file.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "backup_preference");
        addHelper("backupMain", helper);
    }
}
