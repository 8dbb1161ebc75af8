/*
 * Keeps a set of agreement ids as one comma-joined string in the shared preferences, and parses
 * that string back into integers when it is read.
 */
package no.calvadex.mobile.base;

import android.content.Context;

import java.util.Set;

public final class AgreementPrefs extends PreferencesBase {
    public static Set<Integer> getAgreementIds(Context context) {
        return getPrefIntSet("AgreementNotificationPref.agreementIdsInAlarmManager", context);
    }

    public static void setAgreementIds(Set<Integer> agreementIds, Context context) {
        putPrefStringSet("AgreementNotificationPref.agreementIdsInAlarmManager", agreementIds, context);
    }
}
