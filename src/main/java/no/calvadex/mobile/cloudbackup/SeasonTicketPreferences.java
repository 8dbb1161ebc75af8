/*
 * Remembers the last used season ticket profile id, returning 1 when none has been stored yet.
 */
package no.calvadex.mobile.cloudbackup;

import android.content.Context;

public final class SeasonTicketPreferences extends BasePreferences {

    public static int getLastUsedProfileId(final Context context) {
        return getInt2("SeasonTicketPref.LastUsedProfileId", 1, context);
    }

    public static void setLastUsedProfileId(final Context context, final int profileId) {
        putInt2("SeasonTicketPref.LastUsedProfileId", profileId, context);

    }

}
