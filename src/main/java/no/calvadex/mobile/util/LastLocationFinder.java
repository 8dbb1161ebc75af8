/*
 * Looks up the device's last known location through the fused location provider. It returns null
 * unless Play Services are available, the GPS provider is enabled and fine location permission is
 * granted. Any exception is logged through Logger and also yields null.
 */
package no.calvadex.mobile.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class LastLocationFinder {
    public static final Companion companion = new Companion();
    private static final String logTag = LastLocationFinder.class.getName();

    public static final String getLogTag() {
        return logTag;
    }

    public static final class Companion {

        private Companion() {
        }

        /** Returns the last known fused location, or null when unavailable or not permitted. */
        public static Location findLastLocation(Context context) {
            Location location = null;
            try {
                if (PlayServicesUtils.isPlayServicesAvailable(context)) {
                    // A result that is not a LocationManager is treated as absent, so the provider
                    // check below evaluates to false.
                    Object systemService = context.getSystemService("location");
                    if (!(systemService instanceof LocationManager)) {
                        systemService = null;
                    }
                    LocationManager locationManager = (LocationManager) systemService;
                    if (locationManager == null ? false : locationManager.isProviderEnabled("gps")) {
                        // 0 is PackageManager.PERMISSION_GRANTED.
                        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                            Task<Location> lastLocation = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
                            // Blocks the calling thread until the task finishes. Tasks.await
                            // throws when called on the main thread, and the catch below turns
                            // that into a logged null result.
                            Tasks.await(lastLocation);
                            location = lastLocation.getResult();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logThrowable(LastLocationFinder.getLogTag(), e.getMessage(), e);
            }
            return location;
        }
    }
}
