/*
 * Static array checks: linear membership scans for ints and for objects, and a blankness test for
 * string arrays. Each scan stops at the first match and returns false for an empty array.
 */
package no.calvadex.mobile.util;

import android.text.TextUtils;

public final class ArrayUtils {

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean containsInt(int[] ints, int intToFind) {
        for (int c : ints) {
            if (intToFind == c) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isBlankArray(String[] array) {
        // Blank means null, zero length, or a single element that is null or empty, so {""} and
        // {null} are blank but {"", "x"} is not.
        return array == null || array.length == 0 || (array.length == 1 && TextUtils.isEmpty(array[0]));
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean containsObject(Object[] array, Object valueToFind) {
        for (Object c : array) {
            // valueToFind is the receiver of equals, so it must be non-null; null elements in the
            // array simply never match.
            if (valueToFind.equals(c)) {
                return true;
            }
        }

        return false;
    }
}
