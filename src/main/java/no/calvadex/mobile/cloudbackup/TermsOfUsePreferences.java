package no.calvadex.mobile.cloudbackup;

import android.content.Context;

public final class TermsOfUsePreferences extends BasePreferences {
    // 3 is the terms of use version that counts as accepted
    public static void setTermsOfUseAccepted(final Context context) {
        putInt2("TermsOfUse.AcceptedVersion", 3, context);
    }

    public static boolean isTermsOfUseAccepted(final Context context) {
        // Any other version, including the default 0, counts as not accepted.
        return getInt2("TermsOfUse.AcceptedVersion", 0, context) == 3;
    }
}
