/*
 * Lists the three possible results of a location permission request. Each result can be sent in a
 * Parcel by writing the constant's name as a string and rebuilding it with valueOf when read back.
 */
package no.calvadex.mobile.activity.fragment;

import android.os.Parcel;
import android.os.Parcelable;

public enum LocationPermissionState implements Parcelable {
    DENIED,
    DENIED_DO_NOT_ASK_AGAIN,
    GRANTED;


    public static final Parcelable.Creator<LocationPermissionState> CREATOR = new StateCreator();


    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(name());
    }

    private static final class StateCreator implements Parcelable.Creator {
        public final Object[] newArray(int i) {
            return new LocationPermissionState[i];
        }

        public final Object createFromParcel(Parcel parcel) {
            // valueOf throws if the string read back is not one of the three names, so this read
            // must match a string written by writeToParcel.
            return LocationPermissionState.valueOf(parcel.readString());
        }
    }
}
