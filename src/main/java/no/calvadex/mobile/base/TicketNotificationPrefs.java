/*
 * Holds one optional ticket id under "TicketNotificationPref.ticketIdReqNot".
 */
package no.calvadex.mobile.base;

import android.content.Context;

public final class TicketNotificationPrefs extends PreferencesBase {
    public static Integer getTicketIdReqNot(Context context) {
        // The contains check separates a missing key, returned as null, from a stored 0.
        return getPrefs(context).contains("TicketNotificationPref.ticketIdReqNot") ?
                getPrefInt("TicketNotificationPref.ticketIdReqNot", 0, context) : null;
    }

    public static void setTicketIdReqNot(Integer ticketId, Context context) {
        // Null removes the key instead of storing a value.
        if (ticketId == null) {
            removePrefKeys(context, "TicketNotificationPref.ticketIdReqNot");
        } else {
            putPrefInt("TicketNotificationPref.ticketIdReqNot", ticketId, context);
        }
    }
}
