/*
 * Records whether fingerprint and face unlock are enabled and carries those two flags through a
 * Parcel as the ints 1 or 0. The masked constructor lets callers force either flag to false; the
 * no-arg form passes mask 3, which gives false and false. Subclasses may override the getters, so
 * isEnabled reads through them rather than the fields.
 */
package no.calvadex.mobile.model;

import kotlin.jvm.internal.Intrinsics;

import android.os.Parcel;
import android.os.Parcelable;

public class BioAuth implements Parcelable {

    private final boolean fingerprint;

    private final boolean face;

    public BioAuth(boolean fingerprint, boolean face) {
        this.fingerprint = fingerprint;
        this.face = face;
    }

    public boolean getFingerprint() {
        return this.fingerprint;
    }

    public boolean getFace() {
        return this.face;
    }

    /** True when fingerprint or face is enabled. */
    public boolean isEnabled() {
        // Goes through the getters so that a BioAuthToken's own flags are the ones counted.
        return getFingerprint() || getFace();
    }

    public BioAuth() {
        this(false, false, 3);
    }

    // Each bit set in mask replaces the matching argument with false.
    public BioAuth(boolean fingerprint, boolean face, int mask) {
        // Bit 1 clears fingerprint and bit 2 clears face; e.g. (true, true, 2) gives fingerprint
        // true, face false.
        this(
                (mask & 1) != 0 ? false : fingerprint,
                (mask & 2) != 0 ? false : face
        );
    }

    public static final Parcelable.Creator<BioAuth> CREATOR;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkParameterIsNotNull(out, "out");
        // Fingerprint is written first and face second; createFromParcel reads them in that order.
        out.writeInt((int)(fingerprint ? 1 : 0));
        out.writeInt((int)(face ? 1 : 0));
    }

    static {
        final class BioAuthCreator implements Parcelable.Creator {
            @Override public final Object[] newArray(int size) {
                return new BioAuth[size];
            }

            @Override public final Object createFromParcel(Parcel parcel) {
                Intrinsics.checkParameterIsNotNull(parcel, "parcel");
                // Java evaluates arguments left to right, so the first readInt is fingerprint and
                // the second is face.
                return new BioAuth(parcel.readInt() != 0, parcel.readInt() != 0);
            }
        }

        CREATOR = (Parcelable.Creator)(new BioAuthCreator());
    }

}
