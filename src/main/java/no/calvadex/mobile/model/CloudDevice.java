/*
 * Describes one registered device instance: its device and instance names, an instanceIdMD5 string
 * and the latest ticket expiry as a long. It can be built from server JSON, from a Bundle or from
 * a Parcel, and written back to a Bundle or a Parcel. Every path ends in the main constructor, so
 * the three strings are non-null in every instance. The JSON key "latestTicketExpirationDate"
 * holds a date string that is parsed to a long, while the Bundle stores the long itself under that
 * same key. equals and hashCode cover all four fields.
 */
package no.calvadex.mobile.model;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudDevice implements Parcelable, BundleSerializable {

    public static final class Companion {

        private Companion() {}

        public Companion(byte marker) {
            this();
        }
    }

    public static final Companion Companion = new Companion((byte) 0);

    private static final String className;

    static {
        className = CloudDevice.class.getName();
    }

    public final String deviceName;

    public final String instanceName;

    public final String instanceIdMD5;

    /**
     * 0 when the JSON had no expiry date or the date could not be parsed.
     */
    public final long latestTicketExpirationMs;

    public static final Parcelable.Creator<CloudDevice> CREATOR;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkParameterIsNotNull(out, "out");
        out.writeString(this.deviceName);
        out.writeString(this.instanceName);
        out.writeString(this.instanceIdMD5);
        // Order is deviceName, instanceName, instanceIdMD5, expiry; CloudDeviceList also relies on
        // this order when it writes devices inline.
        out.writeLong(this.latestTicketExpirationMs);
    }

    static {
        final class CloudDeviceCreator implements Parcelable.Creator {
            @Override public final Object[] newArray(int size) {
                return new CloudDevice[size];
            }

            @Override public final Object createFromParcel(Parcel parcel) {
                Intrinsics.checkParameterIsNotNull(parcel, "parcel");
                // Arguments are evaluated left to right, so the strings come back in their written
                // order; a null string would fail the constructor's checks.
                return new CloudDevice(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readLong());
            }
        }

        CREATOR = (Parcelable.Creator)(new CloudDeviceCreator());
    }

    /**
     * Each null name throws here, and every other constructor and create funnel through this
     * check.
     */
    public CloudDevice(String deviceName, String instanceName, String instanceIdMD5, long latestTicketExpirationMs) {
        Intrinsics.checkParameterIsNotNull(deviceName, "deviceName");
        Intrinsics.checkParameterIsNotNull(instanceName, "instanceName");
        Intrinsics.checkParameterIsNotNull(instanceIdMD5, "instanceIdMD5");
        this.deviceName = deviceName;
        this.instanceName = instanceName;
        this.instanceIdMD5 = instanceIdMD5;
        this.latestTicketExpirationMs = latestTicketExpirationMs;
    }

    public CloudDevice(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when any of the three names is missing; only the expiry
        // is optional.
        this(jsonObject.getString("deviceName"),
                jsonObject.getString("instanceName"),
                jsonObject.getString("instanceIdMD5"),
                parseLatestTicketExpiration(jsonObject));
    }

    // Missing or unparsable dates give 0.
    private static long parseLatestTicketExpiration(JSONObject jsonObject) throws JSONException {
        String date = JsonUtilsKt.getStringOrNull(jsonObject, "latestTicketExpirationDate");
        long expirationMs = 0L;
        if (date != null) {
            // A null result from either lookup keeps 0, e.g. an object without
            // "latestTicketExpirationDate" gives 0.
            Long parsed = DateFormats.parseIsoTimestamp(date);
            if (parsed != null) {
                expirationMs = parsed;
            }
        }
        return expirationMs;
    }

    public static CloudDevice create(
             String deviceName,
             String instanceName,
             String instanceIdMD5,
                      long latestTicketExpirationMs) {
        Intrinsics.checkParameterIsNotNull(deviceName, "deviceName");
        Intrinsics.checkParameterIsNotNull(instanceName, "instanceName");
        Intrinsics.checkParameterIsNotNull(instanceIdMD5, "instanceIdMD5");
        return new CloudDevice(deviceName, instanceName, instanceIdMD5, latestTicketExpirationMs);
    }

    /**
     * Pairs with toBundle; a missing string throws IllegalStateException, while a missing expiry
     * key reads as 0 from Bundle.getLong.
     */
    public CloudDevice(Bundle b) {
        this(requireString(b, "deviceName"),
                requireString(b, "instanceName"),
                requireString(b, "instanceIdMD5"),
                b.getLong("latestTicketExpirationDate"));
    }

    private static String requireString(Bundle bundle, String key) {
        String value = bundle.getString(key);
        if (value == null) {
            // Thrown without a message, so only the stack shows which key was missing.
            throw new IllegalStateException();
        }
        return value;
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", this.deviceName);
        bundle.putString("instanceName", this.instanceName);
        bundle.putString("instanceIdMD5", this.instanceIdMD5);
        // Here the key holds the raw long, not a date string as in the JSON form.
        bundle.putLong("latestTicketExpirationDate", this.latestTicketExpirationMs);
        return bundle;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CloudDevice)) {
            return false;
        }
        CloudDevice device = (CloudDevice) o;
        if (!Intrinsics.areEqual((Object) this.deviceName, (Object) device.deviceName)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.instanceName, (Object) device.instanceName)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.instanceIdMD5, (Object) device.instanceIdMD5)) {
            return false;
        }
        // The expiry is compared exactly, so two devices differing only by 1 ms are not equal.
        return this.latestTicketExpirationMs == device.latestTicketExpirationMs;
    }

    @Override
    public final int hashCode() {
        // Folds the four fields with the factor 31 in field order, so objects that are equal under
        // equals get the same hash.
        return ((this.deviceName.hashCode() * 31 + this.instanceName.hashCode()) * 31
                + this.instanceIdMD5.hashCode()) * 31 + Long.hashCode(this.latestTicketExpirationMs);
    }

    @Override
    public final String toString() {
        return "CloudDevice(deviceName=" + this.deviceName + ", instanceName=" + this.instanceName
                + ", instanceIdMD5=" + this.instanceIdMD5
                + ", latestTicketExpirationMs=" + this.latestTicketExpirationMs + ")";
    }

    public static final String getClassName() {
        return className;
    }

}
