/*
 * Registers the app's notification channels on Android 8.0 and later. A tickets group holds a
 * high-importance expiration channel and a low-importance valid channel, and separate ungrouped
 * channels cover agreements and background progress. Each block fetches the NotificationManager
 * again and skips itself if it is null, and the total time taken is logged at the end.
 */
package no.calvadex.mobile.util;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import no.akt.aktbillett.R;

public class NotificationChannels {
    private static final String logTag = NotificationChannels.class.getName();

    public static void createNotificationChannels(Context context) {
        // Channels and groups exist only from API 26, so older versions return before touching
        // them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        long ms = SystemClock.elapsedRealtime();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            String groupId = "tickets";
            String groupName = context.getString(R.string.notification_channel_group_ticket);
            NotificationChannelGroup group = new NotificationChannelGroup(groupId, groupName);
            // The group must exist before a channel names it through setGroup, otherwise creating
            // that channel throws.
            notificationManager.createNotificationChannelGroup(group);
            // The system stores channels by id, so changing an id creates a new channel instead of
            // updating the old one.
            String channelId = "tickets_expiration";
            String channelName = context.getString(R.string.notification_channel_tickets_expiration);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setGroup(groupId);
            // Re-creating an existing channel does not override its lights, vibration or badge
            // settings, so changes here do not reach devices where the channel already exists.
            notificationManager.createNotificationChannel(channel);
            String channelId2 = "tickets_valid";
            String channelName2 = context.getString(R.string.notification_channel_tickets_valid);
            // Low importance shows notifications without sound or heads-up display.
            int importance2 = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel2 = new NotificationChannel(channelId2, channelName2, importance2);
            channel2.enableLights(false);
            channel2.enableVibration(false);
            channel2.setShowBadge(false);
            channel2.setGroup(groupId);
            notificationManager.createNotificationChannel(channel2);
        }
        NotificationManager notificationManager2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager2 != null) {
            String channelId3 = "agreements";
            String channelName3 = context.getString(R.string.notification_channel_agreements);
            int importance3 = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel3 = new NotificationChannel(channelId3, channelName3, importance3);
            channel3.enableLights(true);
            channel3.enableVibration(true);
            channel3.setShowBadge(true);
            notificationManager2.createNotificationChannel(channel3);
        }
        NotificationManager notificationManager3 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager3 != null) {
            String channelId4 = "progress";
            String channelName4 = context.getString(R.string.notification_channel_background_process);
            // Minimum importance keeps progress notifications silent and out of the status bar.
            int importance4 = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel4 = new NotificationChannel(channelId4, channelName4, importance4);
            channel4.enableLights(false);
            channel4.enableVibration(false);
            channel4.setShowBadge(false);
            notificationManager3.createNotificationChannel(channel4);
        }
        // Elapsed realtime is used so wall-clock changes do not skew the measured duration.
        Logger.logInfo(logTag, "Notification channels posted in " + (SystemClock.elapsedRealtime() - ms) + "ms");
    }
}
