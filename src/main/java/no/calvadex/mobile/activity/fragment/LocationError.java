/*
 * Holds three resource ids (title, message, button text) and a type that describe a location
 * error, with value equality and hashing over all four fields.
 */
package no.calvadex.mobile.activity.fragment;

public final class LocationError {
    final int titleRes;
    final int messageRes;
    final int buttonTextRes;

    final LocationErrorType type;

    public LocationError(int titleRes, int messageRes, int buttonTextRes, LocationErrorType type) {
        super();
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.buttonTextRes = buttonTextRes;
        this.type = type;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof LocationError)) {
            return false;
        } else {
            LocationError error = (LocationError) other;
            if (this.titleRes != error.titleRes) {
                return false;
            } else if (this.messageRes != error.messageRes) {
                return false;
            } else if (this.buttonTextRes != error.buttonTextRes) {
                return false;
            } else {
                // Here type is compared by reference with ==, not with equals.
                return this.type == error.type;
            }
        }
    }

    @Override
    public final String toString() {
        return "LocationError(titleRes=" + this.titleRes + ", messageRes=" + this.messageRes + ", buttonTextRes="
            + this.buttonTextRes + ", type=" + this.type + ")";
    }

    @Override
    public final int hashCode() {
        // The hash mixes the four fields that equals compares, each step multiplying by 31. For
        // example, ids 1, 2 and 3 give ((1*31+2)*31+3)*31 = 31806, plus type's hash. A null type
        // throws here.
        return ((this.titleRes * 31 + this.messageRes) * 31 + this.buttonTextRes) * 31 + this.type.hashCode();
    }
}
