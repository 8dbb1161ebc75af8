package no.calvadex.mobile.base;

import android.content.Context;

public abstract class FareLimitPrefs extends PreferencesBase {
    public static void clearRestoreChecked(Context context) {
        // Removes the key in its own apply. Other keys in the shared file are untouched.
        getPrefs(context).edit().remove("restoreChecked").apply();
    }

    public static int getFareLimitPassword(Context context) {
        // Returns 175 until a value has been stored.
        return getPrefInt("fareLimitPassword", 175, context);
    }

    /** The name ConfirmPurchaseFragment uses: the price in kroner up to which no password is asked. */
    public static int getPasswordFreeLimit(Context context) {
        return getFareLimitPassword(context);
    }

    public static void setFareLimitPassword(Context context, int pwd) {
        putPrefInt("fareLimitPassword", pwd, context);
    }
}
