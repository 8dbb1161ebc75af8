/*
 * Java-serializable holder for a device's instance name, instanceIdMD5, device name and ticket
 * expiry, which toBundle copies into a Bundle. The fields are public, start as null or 0, and go
 * into the Bundle unchanged.
 */
package no.calvadex.mobile.model;

import android.os.Bundle;

import java.io.Serializable;

public class DeviceBackup implements Serializable, BundleSerializable {

    /**
     * A fixed serialVersionUID stops Java serialization from deriving the id from the class shape.
     */
    private static final long serialVersionUID = -523821804468913962L;
    public String instanceName;
    public String instanceIdMD5;
    public String deviceName;
    public long latestTicketExpirationMs;

    @Override
    public final Bundle toBundle() {
        Bundle out = new Bundle();

        out.putString("deviceName", deviceName);
        out.putString("instanceName", instanceName);
        out.putString("instanceIdMD5", instanceIdMD5);
        // The expiry goes in under "latestTicketExpirationMs".
        out.putLong("latestTicketExpirationMs", latestTicketExpirationMs);

        return out;
    }

}
