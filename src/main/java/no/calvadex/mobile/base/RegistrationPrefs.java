/*
 * Decides whether the registration prompt is shown, based on two shared preference flags:
 * "RegistrationPref.DoNotShowAgain" and "RegistrationPref.PhoneNumberSaved".
 */
package no.calvadex.mobile.base;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class RegistrationPrefs extends PreferencesBase {
    public static final RegistrationPrefsHelper Companion = new RegistrationPrefsHelper((byte) 0);

    /** Kotlin callers reach the helper's methods through the class. */
    public static boolean shouldShowRegistration(Context context) {
        return RegistrationPrefsHelper.shouldShowRegistration(context);
    }

    public static void setDoNotShowAgain(Context context) {
        RegistrationPrefsHelper.setDoNotShowAgain(context);
    }

    public static final class RegistrationPrefsHelper {
        private RegistrationPrefsHelper() {
        }

        public static void setPhoneNumberSaved(boolean saved, Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            putPrefBoolean("RegistrationPref.PhoneNumberSaved", saved, context);
        }

        public static void setDoNotShowAgain(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Only ever stores true; nothing in this class sets this flag back to false.
            putPrefBoolean("RegistrationPref.DoNotShowAgain", true, context);
        }

        /**
         * True only while both flags are unset. For example, a saved phone number alone gives
         * false. setPhoneNumberSaved(false) brings the prompt back only if DoNotShowAgain was
         * never set.
         */
        public static boolean shouldShowRegistration(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return !(getPrefBoolean("RegistrationPref.DoNotShowAgain", context, false) || getPrefBoolean("RegistrationPref.PhoneNumberSaved", context, false));
        }

        public RegistrationPrefsHelper(byte b) {
            this();
        }
    }
}
