/*
 * Remembers the last used ticket machine tab by index, giving the FROM_TO tab's index when no
 * index has been stored.
 */
package no.calvadex.mobile.cloudbackup;

import android.content.Context;

import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab;

public final class RouteCardPreferences extends BasePreferences {

    private static final int defaultTabIndex = TicketMachineTab.FROM_TO.index;

    public static int getLastUsedTabIndex(final Context context) {
        return getInt2("RouteCard.LastUsedTabIndex", defaultTabIndex, context);
    }

    public static void setLastUsedTabIndex(final Context context, final int index) {
        putInt2("RouteCard.LastUsedTabIndex", index, context);
    }
}
