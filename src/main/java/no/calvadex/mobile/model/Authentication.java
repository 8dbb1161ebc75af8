/*
 * Holds a user's PIN and biometric setting and writes them into a JSON request body or an Android
 * Parcel. toJson adds "PinCode" only when the password passes CharSequencesKt.hasText. It adds
 * "FingerPrintPinCode" only when the biometric is a BioAuthToken, whose token it reads.
 * hasCredentials, also reachable as isValid, decides whether the object carries anything usable.
 * The parcel form writes the password string first and the biometric parcelable second, and
 * CREATOR must read them back in that same order.
 */
package no.calvadex.mobile.model;

import kotlin.jvm.internal.Intrinsics;

import android.os.Parcel;
import android.os.Parcelable;

import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.i.datetime.CharSequencesKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class Authentication implements Parcelable {

    public static final Companion Companion = new Companion((byte) 0);

    private static final String className;

    static {
        className = Authentication.class.getName();
    }

    /**
     * May be an empty string: toJson then leaves out "PinCode" and hasCredentials counts it as
     * absent.
     */
    public String password;

    /**
     * A plain BioAuth carries only flags; only a BioAuthToken adds a token to the JSON.
     */
    public BioAuth biometric;

    public Authentication(String password, BioAuth biometric) {
        this.password = password;
        this.biometric = biometric;
    }

    public final void setBiometric(BioAuth biometric) {
        // Intrinsics throws at once on null, so biometric stays non-null when set through this
        // setter.
        Intrinsics.checkParameterIsNotNull(biometric, "<set-?>");
        this.biometric = biometric;
    }

    public final void toJson(JSONObject json) {
        Intrinsics.checkParameterIsNotNull(json, "json");
        try {
            if (CharSequencesKt.hasText(this.password)) {
                json.put("PinCode", this.password);
            }

            BioAuth biometric = this.biometric;
            BioAuthToken token;
            // The instanceof test picks the token case; every other BioAuth leaves token null.
            if (biometric instanceof BioAuthToken) {
                token = (BioAuthToken) biometric;
            } else {
                token = null;
            }

            // A plain BioAuth ends here, so the JSON carries no fingerprint field at all.
            if (token == null) {
                return;
            }
            json.put("FingerPrintPinCode", token.token);
        } catch(JSONException err) {
            // Any JSON failure is rethrown as a CodeException with code 5020 and the JSONException
            // as its cause.
            throw new CodeException((Throwable) err, 5020);
        }

    }

    /** The name ConfirmPurchaseFragment uses for hasCredentials. */
    public final boolean isValid() {
        return hasCredentials();
    }

    public final boolean hasCredentials() {
        // Only the face flag counts, not fingerprint, and it is read through getFace, which
        // BioAuthToken overrides; e.g. BioAuth(true, false) with password "" gives false, and with
        // "1234" gives true. Both fields must be non-null here.
        return this.biometric.getFace() || ((CharSequence) this.password).length() > 0;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }

    public static final Parcelable.Creator<Authentication> CREATOR;

    static {
        final class AuthenticationCreator implements Parcelable.Creator {
            @Override public final Object[] newArray(int size) {
                return new Authentication[size];
            }

            @Override public final Object createFromParcel(Parcel parcel) {
                Intrinsics.checkParameterIsNotNull(parcel, "parcel");
                // Reads the string first, then the parcelable, matching writeToParcel; this
                // class's loader is used to find the biometric's class.
                return new Authentication(parcel.readString(), (BioAuth)parcel.readParcelable
                        (Authentication.class.getClassLoader()));
            }
        }

        CREATOR = (Parcelable.Creator)(new AuthenticationCreator());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Authentication)) {
            return false;
        }
        Authentication other = (Authentication) o;
        if (!Intrinsics.areEqual((Object) this.password, (Object) other.password)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.biometric, other.biometric)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Both fields must be non-null here, as create guarantees and the public constructor does
        // not check.
        return this.password.hashCode() * 31 + this.biometric.hashCode();
    }

    @Override
    public final String toString() {
        return "Authentication(password=" + this.password + ", biometric=" + this.biometric + ")";
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkParameterIsNotNull(out, "out");
        out.writeString(this.password);
        // writeParcelable records the concrete class, so a BioAuthToken comes back as a
        // BioAuthToken through its own CREATOR.
        out.writeParcelable((Parcelable)this.biometric, flags);
    }

    /**
     * Unlike the public constructor, this rejects a null password or biometric before building the
     * object.
     */
    public static Authentication create(String password, BioAuth biometric) {
        Intrinsics.checkParameterIsNotNull(password, "password");
        Intrinsics.checkParameterIsNotNull(biometric, "biometric");
        return new Authentication(password, biometric);
    }

    public static final String getClassName() {
        return className;
    }
}
