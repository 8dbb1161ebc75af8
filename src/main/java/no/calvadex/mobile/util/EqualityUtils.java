/*
 * Null-safe and bit-exact equality helpers. Doubles are compared by their long bit patterns, so
 * NaN equals NaN while 0.0 and -0.0 differ.
 */
package no.calvadex.mobile.util;

public final class EqualityUtils {

    public static boolean doublesEqual(double one, double two) {
        final long thisBits = Double.doubleToLongBits(one);
        final long anotherBits = Double.doubleToLongBits(two);

        // -0.0 == 0.0, but long bits differs. Longs also work better with NaN.
        return longsEqual(thisBits, anotherBits);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean objectsEqual(Object one, Object two) {
        // A null first argument equals only a null second argument; otherwise the first argument's
        // equals decides.
        if (one == null) {
            return (two == null);
        }
        return one.equals(two);
    }

    public static boolean longsEqual(long one, long two) {
        return (one == two);
    }
}
