/*
 * Describes one consent item: an id, a name, a description, whether it is required, whether the
 * user approved it, and the ConsentType it is tied to. Only approved can change after
 * construction, so a screen can flip it in place. equals and hashCode include approved, so a
 * Consent stored in a hash-based set or map changes its hash when it is flipped. Parcelling writes
 * the enum by name and reads it back with valueOf.
 */
package no.calvadex.mobile.model;

import kotlin.jvm.internal.Intrinsics;

import android.os.Parcel;
import android.os.Parcelable;

public final class Consent implements Parcelable {

    public static final Consent.Companion Companion;

    private static final String className;

    static {
        Companion = new Consent.Companion((byte) 0);
        className = Consent.class.getName();
    }

    public static final String getClassName() {
        return className;
    }

    public final int id;

    public final String name;

    public final String description;

    public final boolean required;

    /**
     * The only mutable field; changing it changes equals and hashCode results.
     */
    public boolean approved;

    public final ConsentType connectedDataType;

    /**
     * The desc argument is stored as description, while toString still labels it desc.
     */
    public Consent(
            int id,
            String name,
            String desc,
            boolean required,
            boolean approved,
            ConsentType connectedDataType
    ) {
        // Null strings or a null type throw here, which also covers values read from a Parcel.
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(desc, "desc");
        Intrinsics.checkParameterIsNotNull(connectedDataType, "connectedDataType");
        this.id = id;
        this.name = name;
        this.description = desc;
        this.required = required;
        this.approved = approved;
        this.connectedDataType = connectedDataType;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(byte marker) {
            this();
        }
    }

    public static final Creator<Consent> CREATOR;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Consent)) {
            return false;
        }
        Consent consent = (Consent) o;
        if (this.id != consent.id) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.name, (Object) consent.name)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.description, (Object) consent.description)) {
            return false;
        }
        if (this.required != consent.required) {
            return false;
        }
        if (this.approved != consent.approved) {
            return false;
        }
        return this.connectedDataType == consent.connectedDataType;
    }

    @Override
    public final int hashCode() {
        // Builds ((id*31 + name)*31 + description)*31, then adds required as 1 or 0 and multiplies
        // by 31, then the same for approved, then adds the enum's hash.
        int result = ((this.id * 31 + this.name.hashCode()) * 31 + this.description.hashCode()) * 31;
        result = (result + (this.required ? 1 : 0)) * 31;
        result = (result + (this.approved ? 1 : 0)) * 31;
        return result + this.connectedDataType.hashCode();
    }

    @Override
    public final String toString() {
        return "Consent(id=" + this.id + ", name=" + this.name + ", desc=" + this.description
                + ", required=" + this.required + ", approved=" + this.approved
                + ", connectedDataType=" + this.connectedDataType + ")";
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkParameterIsNotNull(out, "out");
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeString(this.description);
        out.writeInt((int)(this.required ? 1 : 0));
        out.writeInt((int)(this.approved ? 1 : 0));
        // Stored by constant name, so reordering ConsentType keeps old parcels readable, while
        // renaming a constant breaks them.
        out.writeString(this.connectedDataType.name());
    }

    static {
        final class ConsentCreator implements Creator {
            @Override public final Object[] newArray(int size) {
                return new Consent[size];
            }

            @Override public final Object createFromParcel(Parcel parcel) {
                Intrinsics.checkParameterIsNotNull(parcel, "parcel");
                // Arguments are read left to right in writeToParcel order; valueOf throws
                // IllegalArgumentException for a name that is not in ConsentType.
                return new Consent(
                        parcel.readInt(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        ConsentType.valueOf(parcel.readString())
                );
            }
        }

        CREATOR = (Creator)(new ConsentCreator());
    }

}
