/*
 * Persists the list of cloud backup devices in preferences as JSON under one key, migrating a
 * legacy entry stored as a serialized map of DeviceBackup objects. loadCloudDevices first converts
 * any legacy entry, removes its key and rewrites it through saveCloudDevices. Only then does it
 * read the JSON key, so a migrated list is returned by the same call. Errors in either step are
 * caught: a failed load yields an empty CloudDeviceList, and a save that throws before putString
 * writes nothing.
 */
package no.calvadex.mobile.cloudbackup

import android.content.Context
import no.calvadex.mobile.error.CodeException
import no.calvadex.mobile.i.datetime.putStringList
import no.calvadex.mobile.model.CloudDevice
import no.calvadex.mobile.model.CloudDeviceList
import no.calvadex.mobile.model.DeviceBackup
import no.calvadex.mobile.util.DateFormats
import no.calvadex.mobile.util.Deserializer
import org.json.JSONObject

/**
 * Legacy key whose value is deserialized as a HashMap of DeviceBackup by string key.
 */
private const val LIST_OF_BACKUP_APPS_KEY = "listOfBackupApps"
private const val CLOUD_BACKUP_KEY = "cloudBackup"
/**
 * Written as the version field with every save.
 */
private const val VERSION_VALUE: Int = 1

class CloudBackupStore : BasePreferences() {
    companion object {
        private val TAG = CloudBackupStore::class.java.name

        /**
         * Returns an empty list when neither key holds data or when the JSON cannot be parsed.
         */
        fun loadCloudDevices(context: Context): CloudDeviceList {
            // 1. First, try to load old data (listOfBackupApps)
            getPreferences(context).getString(LIST_OF_BACKUP_APPS_KEY, null)?.let { listOfBackupApps ->
                try {
                    @Suppress("UNCHECKED_CAST")
                    val deserializedMap = Deserializer.deserialize(listOfBackupApps) as HashMap<String, DeviceBackup>

                    // Convert the deserialized backups to CloudDevices
                    val mapOfCloudDevices: HashMap<String, CloudDevice> = HashMap(deserializedMap.mapValues {
                        CloudDevice(
                            it.value.deviceName,
                            it.value.instanceName,
                            it.value.instanceIdMD5,
                            it.value.latestTicketExpirationMs,
                        )
                    })

                    // Remove old data
                    getPreferences(context).edit().remove(LIST_OF_BACKUP_APPS_KEY).apply()
                    // Migrate old cloud devices
                    saveCloudDevices(CloudDeviceList(mapOfCloudDevices), context)
                } catch (e: Exception) {
                    CodeException(e, 5021)
                }
            }

            // 2. Next, try to load new data (cloudBackup)
            val jsonString = getPreferences(context).getString(CLOUD_BACKUP_KEY, null) ?: return CloudDeviceList()
            return try {
                CloudDeviceList(JSONObject(jsonString))
            } catch (e: Exception) {
                CodeException(e, 5021)
                CloudDeviceList()
            }
        }

        /**
         * Each device becomes its own JSON string, and the list is stored under devices next to
         * the version. Map keys are not written, only device fields, and the expiration
         * milliseconds are stored as an ISO timestamp string.
         */
        fun saveCloudDevices(cloudDevices: CloudDeviceList, context: Context) {
            try {
                val edit = getPreferences(context).edit()
                val json = JSONObject()
                with(json) {
                    // Save the version
                    put("version", VERSION_VALUE)
                    // Save devices
                    val cloudDevicesAsJSON: List<String> = cloudDevices.cloudDevices.map {
                        val device = it.value
                        JSONObject().apply {
                            put("deviceName", device.deviceName)
                            put("instanceName", device.instanceName)
                            put("instanceIdMD5", device.instanceIdMD5)
                            put(
                                "latestTicketExpirationDate",
                                DateFormats.formatIsoTimestamp(device.latestTicketExpirationMs)
                            )
                        }.toString()
                    }
                    putStringList("devices", cloudDevicesAsJSON)
                }
                val serializedCloudDevices = json.toString()

                // Replaces any earlier value under the key in a single write.
                edit.putString(CLOUD_BACKUP_KEY, serializedCloudDevices).apply()
            } catch (e: Exception) {
                CodeException(e, 5021)
            }
        }
    }
}
