/*
 * Sets up process-wide services when the application starts: time-zone data for ThreeTenABP, the
 * activity tracker, Firebase Remote Config, Amplitude analytics with several tracking fields
 * turned off, and the Crashlytics user id. Remote Config uses XML defaults and a two-hour minimum
 * fetch interval, and the fetch is started without waiting for it. Memory trimming empties the
 * in-memory caches at any level. The third-party launch flag is only reported while the launcher
 * activity is still alive according to the tracker, and it is reset otherwise.
 */
package no.calvadex.mobile.application;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.TrackingOptions;
import com.amplitude.api.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ThirdPartyLauncherActivity;
import no.calvadex.mobile.environment.Environment;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.model.cache.CacheContainer;
import no.calvadex.mobile.favorites.ProductCache;
import no.calvadex.mobile.util.CompanionHolder;
import no.calvadex.mobile.util.Logger;

public class DataApplication extends Application {

    private String  TAG                     = DataApplication.class.getName();

    /**
     * Flag to see if the application were opened from 3rd party host.
     */
    public boolean  thirdPartLaunched       = false;

    /**
     * Created and registered in onCreate, so it sees every activity created after application
     * start; isLaunchedFromThirdParty reads it.
     */
    public ActivityTracker activityTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Loads the time-zone data the ThreeTenABP date types need; it runs first so later date
        // code in startup can use them.
        com.jakewharton.threetenabp.AndroidThreeTen.init(this);

        activityTracker = new ActivityTracker();
        registerActivityLifecycleCallbacks(activityTracker);

        CompanionHolder.Companion companion = CompanionHolder.companion;
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        // 7200 seconds is two hours between remote fetches; calls within that window are served
        // from the cached values.
        settingsBuilder.setMinimumFetchIntervalInSeconds(7200L);
        FirebaseRemoteConfigSettings remoteConfigSettings = settingsBuilder.build();
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        // The XML defaults apply until a fetched configuration is activated; fetchAndActivate runs
        // asynchronously and its result is not awaited here.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.fetchAndActivate();

        // Amplitude
        TrackingOptions trackingOptions = new TrackingOptions();
        // Each disable call stops Amplitude from collecting that field; the options take effect
        // when passed to setTrackingOptions below.
        trackingOptions.disableAdid();
        trackingOptions.disableCarrier();
        trackingOptions.disableCountry();
        trackingOptions.disableRegion();
        trackingOptions.disableCity();
        trackingOptions.disableDma();
        trackingOptions.disableIpAddress();
        trackingOptions.disableLatLng();

        // When the environment gives an analytics URL it replaces Amplitude's server URL; an empty
        // value keeps the library's default endpoint.
        String id = Environment.current().analyticsUrl;

        AmplitudeClient amplitudeClient = Amplitude.getInstance().initialize(getApplicationContext(), this.getApplicationContext().getString(R.string.amplitude_api_key));
        if (Build.VERSION.SDK_INT >= 14) {
            amplitudeClient.enableForegroundTracking(this);
        }
        AmplitudeClient trackedClient = amplitudeClient.setTrackingOptions(trackingOptions);

        if (!Utils.isEmptyString(id)) {
            trackedClient.setServerUrl(id);
        }

        try {
            InstanceNamePrefs.InstanceNamePrefsHelper helper = InstanceNamePrefs.Companion;
            String instanceName = InstanceNamePrefs.InstanceNamePrefsHelper.getInstanceName(this);
            // The Crashlytics user id is set only when an instance name exists and the user
            // accepted statistics; any exception is logged at debug level and startup carries on.
            if(!instanceName.isEmpty() && StatisticsPreferences.isStatisticsAccepted(this) == true) {
                FirebaseCrashlytics.getInstance().setUserId(instanceName);
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "Could not set Crashlytics user identifier ");
        }
    }

    public static DataApplication get(Context context) {
        // The cast requires an application whose Application class is DataApplication; any other
        // application context throws ClassCastException.
        return (DataApplication) context.getApplicationContext();
    }

    @Override
    public void onTrimMemory(int level) {
        // Caches are dropped for every trim level, before the platform's own handling runs.
        clearCaches();
        super.onTrimMemory(level);
    }

    public static void clearCaches() {
        CacheContainer.evictAll2();
        ProductCache.evictMemCache();
    }

    public final boolean isLaunchedFromThirdParty() {
        // The flag alone is not enough: ThirdPartyLauncherActivity must still be alive; once it is
        // gone the flag is reset, so later calls return false until something sets it again.
        if (thirdPartLaunched && activityTracker.isActive(ThirdPartyLauncherActivity.class.getName())) {
            return true;
        }

        thirdPartLaunched = false;
        return false;
    }
}
