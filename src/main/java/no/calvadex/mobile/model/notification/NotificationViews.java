package no.calvadex.mobile.model.notification;

import android.app.PendingIntent;
import android.widget.RemoteViews;

/**
 * Remote views and pending intents for a notification
 */
public final class NotificationViews {
    public final RemoteViews collapsedViews;
    public final RemoteViews expandedViews;

    public final PendingIntent collapsedIntent;
    public final PendingIntent expandedIntent;

    /**
     * Collapsed and expanded layouts with their intents. All four values are stored as passed,
     * with no null checks.
     */
    public NotificationViews(final RemoteViews collapsedViews, final RemoteViews expandedViews, final PendingIntent collapsedIntent, final PendingIntent expandedIntent) {
        this.collapsedViews = collapsedViews;
        this.expandedViews = expandedViews;
        this.collapsedIntent = collapsedIntent;
        this.expandedIntent = expandedIntent;
    }
}
