/*
 * Converts between Location, Bundle and JSON, using the same four keys for both stored forms.
 * Coordinates are kept as integer micro degrees and turned back into degrees by the getters.
 * Equality and hashing use position and accuracy but not time.
 */
package no.calvadex.mobile.model;

import android.location.Location;
import android.os.Bundle;

import no.calvadex.mobile.util.EqualityUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position, accuracy and time of a {@link android.location.Location}, with coordinates stored
 * as micro degrees.
 */
public final class LocationFix implements BundleSerializable, JsonSerializable {
    private int longitudeE6;

    private int latitudeE6;

    public int accuracy;

    /**
     * UTC time in ms.
     */
    public long timeOfFix;

    public LocationFix(Location location) {
        // Multiplying by 1E6 and casting truncates toward zero, so 10.7522451 becomes 10752245.
        // Anything finer than a micro degree is dropped.
        this.longitudeE6 = (int) (location.getLongitude() * 1E6);
        this.latitudeE6 = (int) (location.getLatitude() * 1E6);
        // The float accuracy is truncated to an int, so 12.9 becomes 12.
        this.accuracy = (int) location.getAccuracy();
        this.timeOfFix = location.getTime();
    }

    public LocationFix(Bundle bundle) {
        // Missing keys read as 0 from the Bundle rather than failing.
        longitudeE6 = bundle.getInt("longitude");
        latitudeE6 = bundle.getInt("latitude");
        accuracy = bundle.getInt("accuracy");
        timeOfFix = bundle.getLong("timeOfFix");
    }

    public LocationFix(JSONObject json) throws JSONException {
        // Unlike the Bundle form, a missing key here throws JSONException.
        this.longitudeE6 = json.getInt("longitude");
        this.latitudeE6 = json.getInt("latitude");
        this.accuracy = json.getInt("accuracy");
        this.timeOfFix = json.getLong("timeOfFix");
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putInt("longitude", longitudeE6);
        bundle.putInt("latitude", latitudeE6);
        bundle.putInt("accuracy", accuracy);
        bundle.putLong("timeOfFix", timeOfFix);

        return bundle;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("longitude", longitudeE6);
        json.put("latitude", latitudeE6);
        json.put("accuracy", accuracy);
        json.put("timeOfFix", timeOfFix);

        return json;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if (!(o instanceof LocationFix)) {
            return false;
        }

        LocationFix other = (LocationFix) o;

        // Compares the coordinates in degrees and widens accuracy to long for the comparison.
        // timeOfFix is not compared, so two fixes of the same place taken at different times are
        // equal.
        return EqualityUtils.doublesEqual(this.getLongitude(), other.getLongitude()) && EqualityUtils.doublesEqual(this.getLatitude(),
                other.getLatitude()) && EqualityUtils.longsEqual(this.accuracy, other.accuracy);
    }

    @Override
    public final int hashCode() {
        // Hashes the raw micro-degree values and accuracy. timeOfFix is left out, matching equals.
        int result = longitudeE6;
        result = 31 * result + latitudeE6;
        result = 31 * result + accuracy;
        return result;
    }

    public final double getLongitude() {
        // Turns micro degrees back into degrees, so 10752245 gives 10.752245.
        return longitudeE6 / 1E6;
    }

    public final double getLatitude() {
        return latitudeE6 / 1E6;
    }
}
