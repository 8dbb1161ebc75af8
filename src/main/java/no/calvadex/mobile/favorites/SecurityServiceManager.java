/*
 * Static helpers for device identity and local security state: getting or creating the instance
 * id, adding the device to the cloud device list, detecting wall-clock changes, managing the
 * biometric token and wiping the database. Creating an id chains requestInstanceId, saveInstanceId
 * and backupCurrentDevice under a class-wide lock. saveInstanceId stores the entry's countryCode
 * as the instance id and its number as the instance name, and backupCurrentDevice keys the cloud
 * list by that same number.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.UUID;

import no.calvadex.mobile.api.InstanceIdApi;
import no.calvadex.mobile.application.DataApplication;
import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.db.TableNames;
import no.calvadex.mobile.db.dao.KeyValueDao;
import no.calvadex.mobile.db.dao.BaseDao;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.BioAuth;
import no.calvadex.mobile.model.BioAuthToken;
import no.calvadex.mobile.model.CloudDevice;
import no.calvadex.mobile.model.CloudDeviceList;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.PhoneNumberEntry;
import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.base.FcmPrefs;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.base.StartupPrefs;
import no.calvadex.mobile.cloudbackup.CloudBackupStore;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.TextUtilsKt;

public class SecurityServiceManager
{

    SecurityServiceManager()
    {
        // no instances
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the stored instance id. On first use it instead requests one from the server, stores
     * it and adds this device to the cloud device list. The Holder carries the value with the
     * Common/GenerateInstanceID path.
     */
    public static Holder<String> getInstanceId( Context context )
    {
        // The lock makes concurrent first calls request only one id, because the second caller
        // finds the value saved by the first.
        synchronized ( SecurityServiceManager.class )
        {
            String instanceId = KeyValueDao.getValue( context, "instanceId" );

            if ( instanceId != null )
            {
                return new Holder<>( instanceId, "Common/GenerateInstanceID" );
            }
            else
            {
                PhoneNumberEntry phoneNumber = requestInstanceId( new ClientInfo( context, null ) ).value;
                saveInstanceId( context, phoneNumber );
                backupCurrentDevice( phoneNumber, context );
                return new Holder<>( phoneNumber.countryCode, "Common/GenerateInstanceID" );
            }
        }
    }

    protected static void saveInstanceId( Context context, PhoneNumberEntry instanceId )
    {
        KeyValueDao.putValue( context, "instanceId", instanceId.countryCode );
        InstanceNamePrefs.Companion.setInstanceName( context, instanceId.number );
    }

    protected static Holder<PhoneNumberEntry> requestInstanceId( ClientInfo info )
    {
        // The FCM registration id is sent with the app version code and cleared once the call
        // returns; if the call throws, the stored id is kept.
        String fcmRegId = FcmPrefs.Companion.getFcmRegId( info.context );
        int versionCode = Locales.getVersionCode( info.context);
        Holder<PhoneNumberEntry> response = InstanceIdApi.Companion.generateInstanceId( info, versionCode, fcmRegId);
        FcmPrefs.Companion.clearFcmRegId( info.context);
        return response;
    }

    public static void saveStartTime( Context context )
    {
        // Wall-clock time minus time since boot gives the boot moment in wall-clock terms. It
        // stays the same between calls unless the wall clock is changed or the device restarts.
        long startupAdjusted = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        StartupPrefs.setStartupTime( startupAdjusted, context );
    }

    public static boolean isClockAdjusted( Context context )
    {

        Long previousStartAdjusted = StartupPrefs.getStartupTime( context );
        if ( previousStartAdjusted == null )
        {
            Logger.logInfo( "SecurityServiceManager", "Start time is not set" );
            //first sampling point
            return true;
        }

        // Example: if the clock is moved forward 2 minutes after saveStartTime, the current offset
        // is 120000 ms larger, adjustmentToNow is -120000, change is -120 and adjusted is true. A
        // difference of exactly 60000 ms counts as not adjusted, because the test is strictly
        // greater.
        long currentStartAdjusted = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long adjustmentToNow = previousStartAdjusted - currentStartAdjusted;
        // Whole seconds are used only for the log; integer division truncates toward zero, so
        // -1500 ms logs as -1.
        long change = adjustmentToNow / 1000;
        boolean adjusted = Math.abs( adjustmentToNow ) > 60000;

        Logger.logInfo( "SecurityServiceManager", "T. adjusted: " + adjusted + ". Diff: " + change );

        return adjusted;
    }

    protected static void backupCurrentDevice( PhoneNumberEntry phoneNumberEntry, Context context )
    {
        long start = SystemClock.elapsedRealtime();
        String phoneNumberHash = phoneNumberEntry.number;
        CloudDeviceList cloudDeviceList = CloudBackupStore.Companion.loadCloudDevices(context);
        // The lookup key is the entry's number; if an entry already exists, nothing is written.
        CloudDevice cloudDevice = cloudDeviceList.cloudDevices.get( phoneNumberHash );


        if ( cloudDevice != null )
        {
            Logger.logInfo( "SecurityServiceManager", "Device already backed up. Spent " + ( SystemClock.elapsedRealtime() - start ) + "ms" );
        }
        else
        {
            String countryCode = phoneNumberEntry.countryCode;

            // Without a country code the device is not added and nothing is logged.
            if ( countryCode != null )
            {
                // The code is upper-cased in the app locale before hashing, so the MD5 does not
                // depend on letter case.
                String countryCodeMd5 = TextUtilsKt.md5( countryCode.toUpperCase( Locales.LOCALE ) );
                cloudDevice = new CloudDevice( Locales.getFormattedDeviceName().toString(), phoneNumberHash, countryCodeMd5, 0 );
                cloudDeviceList.cloudDevices.put( phoneNumberHash, cloudDevice );

                Logger.logInfo( "SecurityServiceManager", "No backup found of current device. Current device added." );
                CloudBackupStore.Companion.saveCloudDevices(cloudDeviceList, context);
                Logger.logInfo( "SecurityServiceManager", "Backup to cloud requested. Spent total " + ( SystemClock.elapsedRealtime() - start ) + "ms" );
            }
        }
    }

    public static void updateFingerprint( Context context, Authentication auth )
    {

        if ( auth == null )
        {
            return;
        }

        BioAuth biometric = auth.biometric;
        boolean fingerprintActivated = biometric.getFingerprint();
        boolean faceIdActivated = ConsentPrefs.Companion.isIaEnabled(context);

        // A new random token is created only when fingerprint is on, the IA consent is off and the
        // auth has credentials. The token is stored under "ffp" and attached to auth.
        if ( fingerprintActivated && ! faceIdActivated && auth.hasCredentials() )
        {
            Logger.logInfo( "SecurityServiceManager", "Created new fingerprint password" );
            Object creator = BioAuthToken.CREATOR;
            String token = UUID.randomUUID().toString();
            KeyValueDao.putValue( context, "ffp", token );
            auth.setBiometric( new BioAuthToken( biometric, token ) );

        }
        else if ( faceIdActivated && biometric.getFace() == true )
        {
            // With IA enabled and face on, the stored "ffp" token is reused; if none is stored,
            // the IA consent is switched off instead. In any other case auth is left unchanged.
            String password = KeyValueDao.getValue( context, "ffp" );

            if ( password != null )
            {
                auth.setBiometric( new BioAuthToken( biometric, password ) );
            }
            else
            {
                ConsentPrefs.Companion.setIaEnabled( context, false );
                Logger.logDebug( "SecurityServiceManager", "Could not find FINGER_PRINT_PASSWORD in stbl table in database. Deactivating biometric authentication in pref." );
            }
        }
    }

    protected static void wipeDatabase(Context context) {
        DataApplication.get(context);
        DataApplication.clearCaches();

        // Holding the BaseDao class lock keeps other code that synchronizes on BaseDao.class from
        // running during the wipe.
        synchronized(BaseDao.class) {
            long start = SystemClock.elapsedRealtime();

            try {
                SupportSQLiteDatabase db = AppDatabase.companion.getWritableDatabase(context);

                for (String table : TableNames.TABLE_NAMES) {
                    try {
                        // A table that fails to empty is logged and skipped, and the loop goes on
                        // with the next table.
                        SqlUtils.Companion.deleteRows(db, table, null, null);
                    } catch (SQLiteException e) {
                        Logger.logException("SDao", "Could not empty table", e);
                    }
                }

                AppDatabase.Companion.getWritableDatabase(context).execSQL("VACUUM");

                Logger.logInfo("SDao", "All DB tables wiped in " + (SystemClock.elapsedRealtime() - start) + "ms");
            } catch (Exception e) {
                // Any other failure, including one from opening the database or from VACUUM, is
                // rethrown as CodeException 5014.
                throw new CodeException(e, 5014);
            }
        }
    }
}
