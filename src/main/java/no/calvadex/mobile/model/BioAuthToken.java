/*
 * A BioAuth that also carries a token string, which Authentication.toJson sends as
 * "FingerPrintPinCode". The superclass fields are set to false through mask 3. The real flags live
 * in fingerprint2 and face2, which the overridden getters return, so isEnabled and
 * Authentication.hasCredentials see them. Its parcel adds the token after the two flag ints.
 */
package no.calvadex.mobile.model;

import kotlin.jvm.internal.Intrinsics;

import android.os.Parcel;
import android.os.Parcelable;

public final class BioAuthToken extends BioAuth {

    private final boolean fingerprint2;

    private final boolean face2;

    /**
     * Package-private so that Authentication, in the same package, can read it directly.
     */
    final String token;

    public BioAuthToken(boolean fingerprint, boolean face, String token) {
        // The inherited flags stay false; nothing reads them because the getters below are
        // overridden.
        super(false, false, 3);
        Intrinsics.checkParameterIsNotNull(token, "token");
        this.fingerprint2 = fingerprint;
        this.face2 = face;
        this.token = token;
    }

    @Override
    public final boolean getFingerprint() {
        return this.fingerprint2;
    }

    @Override
    public final boolean getFace() {
        return this.face2;
    }

    public BioAuthToken(BioAuth auth, String token) {
        // Copies both flags from any BioAuth through its getters, so a token can be attached to an
        // existing setting.
        this(auth.getFingerprint(), auth.getFace(), token);
    }

    public static final Parcelable.Creator<BioAuthToken> CREATOR;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkParameterIsNotNull(out, "out");
        out.writeInt((int)(this.fingerprint2 ? 1 : 0));
        out.writeInt((int)(this.face2 ? 1 : 0));
        out.writeString(this.token);
    }

    static {
        final class BioAuthTokenCreator implements Parcelable.Creator {
            @Override public final Object[] newArray(int size) {
                return new BioAuthToken[size];
            }

            @Override public final Object createFromParcel(Parcel parcel) {
                Intrinsics.checkParameterIsNotNull(parcel, "parcel");
                // Reads the two flags, then the token, in the order writeToParcel wrote them.
                return new BioAuthToken(parcel.readInt() != 0, parcel.readInt() != 0, parcel.readString());
            }
        }

        CREATOR = (Parcelable.Creator)(new BioAuthTokenCreator());
    }

}
