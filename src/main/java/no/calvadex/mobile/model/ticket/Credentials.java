/*
 * Holds an instance name and a password and copies both to and from a Bundle under the keys
 * "instanceName" and "password".
 */
package no.calvadex.mobile.model.ticket;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;

public final class Credentials implements BundleSerializable {
    public final CharSequence instanceName;
    public final String password;

    public Credentials(CharSequence instanceName, String password) {
        this.instanceName = instanceName;
        this.password = password;
    }

    public Credentials(Bundle serialized) {
        this(serialized.getString("instanceName"), serialized.getString("password"));
    }

    @Override
    public final Bundle toBundle() {
        Bundle bs = new Bundle();
        bs.putString("instanceName", this.instanceName.toString());
        bs.putString("password", this.password);
        return bs;
    }
}
