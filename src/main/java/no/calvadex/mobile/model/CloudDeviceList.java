/*
 * Holds the registered devices as a map keyed by string, filled from a server JSON document or a
 * Parcel, or left empty. parseDevices requires an int "version" and a "devices" array and keys
 * each CloudDevice by its instanceName, so a later entry with the same instanceName replaces an
 * earlier one. hasOtherDevices, also reachable as hasRestorableDevice, compares the keys against
 * this app's stored instance name. The parcel form writes a count followed by key/device pairs,
 * which CREATOR reads back in that same order.
 */
package no.calvadex.mobile.model;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudDeviceList implements Parcelable {

    public static final class Companion {

        private Companion() {}

        public Companion(byte marker) {
            this();
        }
    }

    public static final Companion Companion;

    private static final String className;

    static {
        Companion = new Companion((byte) 0);
        className = CloudDeviceList.class.getName();
    }

    /**
     * The constructor stores the caller's map itself, so later changes made by either side are
     * seen by both.
     */
    public final HashMap<String, CloudDevice> cloudDevices;

    public CloudDeviceList(HashMap<String, CloudDevice> cloudDevices) {
        Intrinsics.checkParameterIsNotNull(cloudDevices, "cloudDevices");
        this.cloudDevices = cloudDevices;
    }

    public static final Creator<CloudDeviceList> CREATOR;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CloudDeviceList)) {
            return false;
        }
        CloudDeviceList list = (CloudDeviceList) o;
        if (!Intrinsics.areEqual(this.cloudDevices, list.cloudDevices)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.cloudDevices.hashCode();
    }

    @Override
    public final String toString() {
        return "CloudDeviceList(cloudDevices=" + this.cloudDevices + ")";
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkParameterIsNotNull(out, "out");

        HashMap<String, CloudDevice> devices = this.cloudDevices;
        // The count goes first so that the reader knows how many pairs to read; HashMap iteration
        // order is arbitrary, but each key travels with its device.
        out.writeInt(devices.size());
        for (Map.Entry<String, CloudDevice> entry : devices.entrySet()) {
            out.writeString(entry.getKey());
            // The device is written inline, with no class name, so the reader must call
            // CloudDevice.CREATOR directly.
            entry.getValue().writeToParcel(out, flags);
        }

    }

    static {
        final class CloudDeviceListCreator implements Creator {
            @Override public final Object[] newArray(int size) {
                return new CloudDeviceList[size];
            }

            @Override public final Object createFromParcel(Parcel parcel) {
                Intrinsics.checkParameterIsNotNull(parcel, "parcel");
                int size = parcel.readInt();
                // The count is only an initial capacity; the map still grows as the pairs are put
                // in.
                HashMap devices = new HashMap(size);

                for (int i = 0; i != size; ++i) {
                    devices.put(parcel.readString(), CloudDevice.CREATOR.createFromParcel(parcel));
                }

                return new CloudDeviceList(devices);
            }
        }

        CREATOR = (Creator)(new CloudDeviceListCreator());
    }

    public CloudDeviceList() {
        this(new HashMap<String, CloudDevice>());
    }

    public CloudDeviceList(JSONObject jsonObject) throws JSONException {
        this(parseDevices(jsonObject));
    }

    // Devices keyed by instance name.
    private static HashMap<String, CloudDevice> parseDevices(JSONObject jsonObject) throws JSONException {
        HashMap<String, CloudDevice> devices = new HashMap<>();
        // The result is discarded; the call only makes a missing or non-int "version" throw
        // JSONException.
        jsonObject.getInt("version");

        JSONArray json = jsonObject.getJSONArray("devices");
        for (String deviceJson : JsonUtilsKt.toStringList(json)) {
            // Each element is parsed into its own JSONObject; a missing device field throws and
            // aborts the whole list.
            CloudDevice device = new CloudDevice(new JSONObject(deviceJson));
            // Duplicate instance names keep the last device read.
            devices.put(device.instanceName, device);
        }

        return devices;
    }

    /** The name the ticket list uses for hasOtherDevices. */
    public final boolean hasRestorableDevice(Context context) {
        return hasOtherDevices(context);
    }

    /**
     * Whether any device other than this app instance is registered.
     */
    public final boolean hasOtherDevices(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        String instanceName = InstanceNamePrefs.Companion.getInstanceName(context);
        Map<String, CloudDevice> devices = this.cloudDevices;
        // Keeps every entry whose key differs from this instance's name; e.g. keys {A, B} with own
        // name A leave {B} and give true, while {A} alone or an empty map gives false.
        Map<String, CloudDevice> otherDevices = new LinkedHashMap<>();
        for (Map.Entry<String, CloudDevice> entry : devices.entrySet()) {
            if (!Intrinsics.areEqual(entry.getKey(), (Object) instanceName)) {
                otherDevices.put(entry.getKey(), entry.getValue());
            }
        }
        return !otherDevices.isEmpty();
    }

}
