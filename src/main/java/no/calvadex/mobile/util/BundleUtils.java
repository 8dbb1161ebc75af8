package no.calvadex.mobile.util;

import android.os.Bundle;

public final class BundleUtils {

    /**
     * Nested bundles are compared recursively and other values with equals, so arrays match only
     * when they are the same instance.
     */
    public static boolean bundlesEqual(Bundle bundle, Bundle other) {
        // Equal sizes plus every key of bundle matching in other means the key sets are equal.
        if (bundle.size() != other.size()) {
            return false;
        }

        for (String key : bundle.keySet()) {
            Object first = bundle.get(key);
            Object second = other.get(key);
            // If object is a bundle we need to compare recursively
            if ((first instanceof Bundle) && (second instanceof Bundle)) {
                if (!bundlesEqual((Bundle) first, (Bundle) second)) {
                    return false;
                }
                continue;
            }
            if (first == null) {
                // Ok if second is also null, but only if it contains the key
                if ((second != null) || !other.containsKey(key)) {
                    return false;
                }
            } else if (!first.equals(second)) {
                return false;
            }
        }

        return true;
    }
}
