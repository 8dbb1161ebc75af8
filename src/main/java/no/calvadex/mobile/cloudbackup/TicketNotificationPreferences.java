/*
 * Stores per-ticket notification settings, an enabled flag and a lead time in minutes, keyed by
 * offer number, plus one global sticky-notification flag. A ProductGroup may carry several offer
 * numbers: the setters write the same value under each one's key, while the getters read only the
 * key of the first offer number and fall back to the group's own defaults.
 */
package no.calvadex.mobile.cloudbackup;

import android.content.Context;

import no.calvadex.mobile.model.ProductGroup;
import no.calvadex.mobile.util.Locales;

public final class TicketNotificationPreferences extends BasePreferences {
    public static void setTicketNotificationEnabled(final Context context,
                                                    final boolean enabled,
                                                    final ProductGroup ticket) {
        for (final int offerNumber : ticket.offerNumbers) {
            // Keys are formatted with a fixed locale, so %d yields the same digits whatever the
            // device language; offer 42 gives TicketNotificationSettings.Enabled-42.
            putBoolean2(
                    String.format(Locales.NO_LOCALE, "TicketNotificationSettings.Enabled-%d", offerNumber),
                    enabled, context);
        }
    }

    public static boolean isTicketNotificationEnabled(final Context context,
                                                      final ProductGroup ticket) {
        // offerNumbers must have at least one entry, or this index throws.
        return getBoolean2(
                String.format(Locales.NO_LOCALE, "TicketNotificationSettings.Enabled-%d", ticket.offerNumbers[0]),
                context, ticket.defaultNotificationEnabled);
    }

    public static void setTicketNotificationMinutes(final Context context,
                                                    final int minutes,
                                                    final ProductGroup ticket) {
        for (final int offerNumber : ticket.offerNumbers) {
            putInt2(
                    String.format(Locales.NO_LOCALE, "TicketNotificationSettings.Minutes-%d", offerNumber),
                    minutes, context);
        }
    }

    public static int getTicketNotificationMinutes(final Context context, final ProductGroup ticket) {
        // Unset minutes fall back to the group's defaultNotificationMinutes.
        return getInt2(
                String.format(Locales.NO_LOCALE, "TicketNotificationSettings.Minutes-%d", ticket.offerNumbers[0]),
                ticket.defaultNotificationMinutes, context);
    }

    public static void setStickyTicketNotification(final Context context, final boolean sticky) {
        putBoolean2("TicketNotificationSettings.StickyTicketNotification", sticky, context);
    }

    public static boolean isStickyTicketNotification(final Context context) {
        return getBoolean2("TicketNotificationSettings.StickyTicketNotification", context, false);
    }
}
