/*
 * Stores whether the ticket details section is shown expanded, which is false until set. The work
 * sits in the static nested Companion, and same-named static methods on the outer class forward to
 * it.
 */
package no.calvadex.mobile.cloudbackup;

import android.content.Context;

public final class TicketDetailsPreferences extends BasePreferences {
    public static final class Companion {
        public static void setExpanded(final boolean expanded, final Context context) {
            getPreferences(context).edit().putBoolean("TicketDetailsPref.Expanded", expanded).apply();
        }

        public static boolean isExpanded(final Context context) {
            return getPreferences(context).getBoolean("TicketDetailsPref.Expanded", false);
        }

        private Companion() {
        }
    }

    /**
     * The only Companion instance, since its constructor is private.
     */
    public static final Companion companion = new Companion();

    /** Kotlin callers reach the companion's methods through the class. */
    public static void setExpanded(final boolean expanded, final Context context) {
        Companion.setExpanded(expanded, context);
    }

    public static boolean isExpanded(final Context context) {
        return Companion.isExpanded(context);
    }
}
