package no.calvadex.mobile.model.notification;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/**
 * Remote views and pending intents for a notification
 */
public final class NotificationViews {
    public final RemoteViews collapsedViews;
    public final RemoteViews expandedViews;

    public final PendingIntent collapsedIntent;
    public final PendingIntent expandedIntent;

    /** The names the notification builder reads: the tap intent, the expanded layout, the style
     * that frames the custom layouts, and an optional action button (none is built here). */
    public final PendingIntent contentIntent;
    public final RemoteViews bigContentView;
    public final NotificationCompat.Style style = new NotificationCompat.DecoratedCustomViewStyle();
    public final NotificationCompat.Action action = null;

    /**
     * Collapsed and expanded layouts with their intents. All four values are stored as passed,
     * with no null checks.
     */
    public NotificationViews(final RemoteViews collapsedViews, final RemoteViews expandedViews, final PendingIntent collapsedIntent, final PendingIntent expandedIntent) {
        this.collapsedViews = collapsedViews;
        this.expandedViews = expandedViews;
        this.collapsedIntent = collapsedIntent;
        this.expandedIntent = expandedIntent;
        this.contentIntent = collapsedIntent;
        this.bigContentView = expandedViews;
    }
}
