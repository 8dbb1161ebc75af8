/*
 * Lists the entry points a new purchase can start from and round-trips the chosen one through an
 * Android Bundle. toBundle stores the constant's name under the enum's class-name key, and
 * Companion.fromBundle reads it back from that same key.
 */
package no.calvadex.mobile.purchase;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public enum NPDSource {

    FRONT_BUTTON,
    LISTED_SUGGESTION,
    NOTIFICATION_DIRECT,
    NOTIFICATION_PAGE,
    DETAILS_PAGE,
    THIRD_PARTY;


    public static final Companion COMPANION = new Companion((byte) 0);

    private static final String className = NPDSource.class.getName();

    public static final String getClassNameKey() {
        return className;
    }

    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(className, this.name());
        return bundle;
    }

    public static final class Companion {

        private Companion() {
            // no-op
        }

        public static NPDSource fromBundle(Bundle bundle) {
            Intrinsics.checkParameterIsNotNull(bundle, "bundle");
            String sourceName = bundle.getString(className);
            // Throws IllegalStateException when the key is absent; a name that matches no constant
            // makes valueOf throw IllegalArgumentException instead.
            NPDSource purchaseSource = sourceName != null ? NPDSource.valueOf(sourceName) : null;
            if (purchaseSource != null) {
                return purchaseSource;
            }
            else {
                throw new IllegalStateException("Missing content");
            }
        }

        /**
         * The argument is ignored; this constructor only lets COMPANION be built through the
         * private constructor.
         */
        public Companion(byte marker) {
            this();
        }
    }
}
