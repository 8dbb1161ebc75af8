/*
 * Keeps the user's choice about statistics, which counts as accepted until it is set otherwise,
 * plus a flag that hides the statistics card for good. The acceptance value is cached in a static
 * field, and three alias methods return the same result.
 */
package no.calvadex.mobile.cloudbackup;

import android.content.Context;

public final class StatisticsPreferences extends BasePreferences {
    /**
     * Null until the first read or write; after that, isStatisticsAccepted answers from here
     * without touching the preferences.
     */
    private static Boolean acceptedCache = null;

    public static boolean isStatisticsAccepted(final Context context) {
        // A null context gives false and leaves the cache unset.
        if (context == null)
            return false;

        if (acceptedCache == null)
            acceptedCache = getPreferences(context).getBoolean("Statistics.Accepted", true);

        return acceptedCache;
    }

    public static void setStatisticsAccepted(final Context context,
                                             final boolean accepted) {
        // Set before the write, so a read right after returns the new choice.
        acceptedCache = accepted;
        getPreferences(context).edit().putBoolean("Statistics.Accepted", accepted).apply();
    }

    /** ConfirmPurchaseFragment's name for isStatisticsAccepted. */
    public static boolean isEnabled(final Context context) {
        return isStatisticsAccepted(context);
    }

    /** The ticket list's name for isStatisticsAccepted. */
    public static boolean acceptedCache(final Context context) {
        return isStatisticsAccepted(context);
    }

    /** The settings screens' name for isStatisticsAccepted. */
    public static boolean createListener(final Context context) {
        return isStatisticsAccepted(context);
    }

    public static boolean isCardHidden(final Context context) {
        return getPreferences(context)
                .getBoolean("Statistics.DoNotShowCardAgain", false);
    }

    public static void hideCardAgain(final Context context) {
        // Only sets the flag to true; nothing in this class clears it.
        getPreferences(context)
                .edit()
                .putBoolean("Statistics.DoNotShowCardAgain", true)
                .apply();
    }
}
