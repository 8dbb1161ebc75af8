/*
 * Tracks when a password was last saved, and a payment card block made of an alert title, an alert
 * body and an until timestamp in milliseconds. Saving a password lifts any block.
 * isPaymentCardBlocked clears the block once its timestamp has passed.
 */
package no.calvadex.mobile.base;

import android.content.Context;
import android.content.SharedPreferences;

import no.calvadex.mobile.util.AlertInfo;

public final class PasswordPrefs extends PreferencesBase {
    public static void setLastSaved(Context context) {
        // The new time and the removal of the block keys share one editor, so both take effect in
        // a single apply.
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putLong("passwordPref.lastSaved", System.currentTimeMillis());
        clearUnblockPaymentCard(edit).apply();
    }

    public static long getLastSaved(Context context) {
        return getPrefLongOrZero("passwordPref.lastSaved", context);
    }

    public static void setUnblockPaymentCard(Context context, AlertInfo info, long blockedUntil) {
        // The text and the timestamp are written by two separate apply calls.
        setUnblockPaymentCardText(context, info);
        putPrefLong("passwordPref.unblockPaymentCardTimestamp", blockedUntil, context);
    }

    public static void setUnblockPaymentCardTimestamp(Context context, long blockedUntil) {
        putPrefLong("passwordPref.unblockPaymentCardTimestamp", blockedUntil, context);
    }

    /**
     * info.title and info.message must not be null, because toString is called on both.
     */
    public static void setUnblockPaymentCardText(Context context, AlertInfo info) {
        putPrefString("passwordPref.unblockPaymentCardTitle", info.title.toString(), context);
        putPrefString("passwordPref.unblockPaymentCardBody", info.message.toString(), context);
    }

    public static AlertInfo getUnblockPaymentCardText(Context context) {
        return new AlertInfo(getPrefString("passwordPref.unblockPaymentCardTitle", "", context), getPrefString("passwordPref.unblockPaymentCardBody", "", context));
    }

    /**
     * Blocked only while the stored timestamp is positive and later than now. For example, now
     * plus 60000 ms gives true for one minute. A missing (0) or past timestamp removes the title,
     * body and timestamp, after which getUnblockPaymentCardText returns empty strings.
     */
    public static boolean isPaymentCardBlocked(Context context) {
        long timestamp = getPrefLong("passwordPref.unblockPaymentCardTimestamp", context);
        if (!((timestamp > 0 ? 1 : (timestamp == 0 ? 0 : -1)) > 0 && (timestamp > System.currentTimeMillis() ? 1 : (timestamp == System.currentTimeMillis() ? 0 : -1)) > 0)) {
            clearUnblockPaymentCard(getPrefs(context).edit()).apply();
            return false;
        }
        return true;
    }

    private static SharedPreferences.Editor clearUnblockPaymentCard(SharedPreferences.Editor editor) {
        return editor.remove("passwordPref.unblockPaymentCardTitle").remove("passwordPref.unblockPaymentCardBody").remove("passwordPref.unblockPaymentCardTimestamp");
    }
}
