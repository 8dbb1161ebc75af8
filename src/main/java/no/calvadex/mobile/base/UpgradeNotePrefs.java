/*
 * Keeps two upgrade signals in the shared preferences. The first is an int threshold under
 * "UpgradeNotePref.rv", compared with the version code from Locales.getVersionCode. The second is
 * a boolean whose key is "upgradeReq" followed by that version code. The threshold drives
 * shouldShowUpgradeNote and isUpgradeRecommended; the flag drives isUpgradeRequested and
 * isUpgradeRequired.
 */
package no.calvadex.mobile.base;

import android.content.Context;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.util.Locales;

public final class UpgradeNotePrefs extends PreferencesBase {
    public static final UpgradeNotePrefsHelper Companion = new UpgradeNotePrefsHelper((byte) 0);
    private static final String TAG = UpgradeNotePrefs.class.getName();

    public static final String getTag() {
        return TAG;
    }

    public static final class UpgradeNotePrefsHelper {
        private UpgradeNotePrefsHelper() {
        }

        public static boolean shouldShowUpgradeNote(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            boolean show = false;
            try {
                // getVersionCode does not declare NameNotFoundException but may still throw it
                if (false) {
                    throw (PackageManager.NameNotFoundException) null;
                }
                // True when the installed version code is below the stored threshold. For example,
                // installed 41 against stored 42 gives true. With nothing stored the threshold is
                // 0, so any positive version code gives false.
                if (Locales.getVersionCode(context) < getPrefInt("UpgradeNotePref.rv", 0, context)) {
                    show = true;
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
            return show;
        }

        public static void setUpgradeNoteVersion(Context context, int version) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Overwrites any earlier threshold.
            putPrefInt("UpgradeNotePref.rv", version, context);
        }

        /** The name the ticket list uses for isUpgradeRequested. */
        public static boolean isUpgradeRequired(Context context) {
            return isUpgradeRequested(context);
        }

        /** The name the ticket list uses for shouldShowUpgradeNote. */
        public static boolean isUpgradeRecommended(Context context) {
            return shouldShowUpgradeNote(context);
        }

        public static boolean isUpgradeRequested(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // For example, version code 41 reads the key "upgradeReq41". Once the version code
            // changes, a different key is read, so a flag written for the old version no longer
            // counts.
            return getPrefBoolean(Intrinsics.stringPlus("upgradeReq", Integer.valueOf(Locales.getVersionCode(context))), context, false);
        }

        /** Marks the installed version as one the server requires to be upgraded (read by isUpgradeRequested). */
        public static void writeUpgradeRequired(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            putPrefBoolean(Intrinsics.stringPlus("upgradeReq", Integer.valueOf(Locales.getVersionCode(context))), true, context);
        }

        /**
         * Used only to build Companion; the byte is ignored.
         */
        public UpgradeNotePrefsHelper(byte b) {
            this();
        }
    }
}
