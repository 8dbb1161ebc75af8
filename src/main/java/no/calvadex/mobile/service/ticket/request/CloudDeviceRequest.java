/*
 * Wraps a CloudDevice as a mode-1 ticket request that is posted to Order/ReconstructApp. The base
 * class's toBundle writes the mode, and this class stores the device as a nested bundle keyed by
 * the CloudDevice class name. The Bundle constructor reads that key back when
 * TicketRequest.fromBundle sees mode 1. The JSON body carries the instance name and instanceIdMD5,
 * and the label is the device name.
 */
package no.calvadex.mobile.service.ticket.request;

import android.os.Bundle;

import androidx.annotation.NonNull;

import no.calvadex.mobile.model.CloudDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that reconstructs the app from a cloud device.
 */
final class CloudDeviceRequest extends TicketRequest {
    @NonNull private CloudDevice device;

    CloudDeviceRequest(@NonNull CloudDevice device) {
        // Mode 1 must match the case in TicketRequest.fromBundle that routes a stored bundle back
        // to the Bundle constructor below.
        super(1);
        this.device = device;
    }

    CloudDeviceRequest(@NonNull Bundle bundle) {
        super(1);
        // Reads the nested bundle under the same key that writeToBundle uses; a missing key makes
        // getBundle return null, which is passed to CloudDevice as it is.
        this.device = new CloudDevice(bundle.getBundle(CloudDevice.getClassName()));
    }

    @Override
    final void writeToBundle(@NonNull Bundle bundle) {
        bundle.putBundle(CloudDevice.getClassName(), device.toBundle());
    }

    @NonNull
    @Override
    public final JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("InstanceName", device.instanceName);
        // The InstanceID key carries the instanceIdMD5 field.
        object.put("InstanceID", device.instanceIdMD5);
        return object;
    }

    @NonNull
    @Override
    public final CharSequence getLabel() {
        return device.deviceName;
    }

    @NonNull
    @Override
    public final String getEndpoint() {
        return "Order/ReconstructApp";
    }
}
