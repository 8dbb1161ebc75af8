/*
 * Handles Firebase Cloud Messaging callbacks: it stores each new registration token in preferences
 * and turns incoming messages that carry a notification payload into local system notifications.
 * Messages without a notification part or without a channel id show nothing, and every shown
 * notification reuses one fixed id.
 */
package no.calvadex.mobile.service;

import static no.calvadex.mobile.util.Logger.logDebug;
import static no.calvadex.mobile.util.Logger.logInfo;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import no.akt.aktbillett.R;
import no.calvadex.mobile.base.FcmPrefs;
import no.calvadex.mobile.model.SyncType;
import no.calvadex.mobile.util.Logger;

public final class FcmMessageListenerService extends FirebaseMessagingService {
    public static final Companion Companion = new Companion((byte) 0);
    private static final String TAG = FcmMessageListenerService.class.getName();

    @Override
    public final void onNewToken(String fcmRegId) {
        Logger.detectDebuggable(this);
        // The token is stored on each refresh, so preferences always hold the latest one.
        FcmPrefs.Companion.setFcmRegId(this, fcmRegId);
        logInfo(TAG, "New FCM reg. ID received");
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        int id;

        Logger.detectDebuggable(this);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages carry no notification payload and are dropped here without any log.
        if (notification == null) {
            return;
        }

        String channel = notification.getChannelId();
        // A NotificationCompat builder needs a channel id, so a message without one is not shown.
        if (channel == null) {
            logDebug(TAG, "Notification is missing channel");
            return;
        }

        Object systemService = this.getSystemService("notification");
        // The cast yields null instead of throwing when the service is absent or of another type;
        // then nothing is shown.
        NotificationManager notificationManager = (NotificationManager) (systemService instanceof NotificationManager ? systemService : null);
        if (notificationManager != null) {
            // Every notification uses this same id, so a new one replaces a previous one still on
            // screen instead of stacking.
            id = SyncType.SURVEY.code;
            Context context = this;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
            builder.setCategory("transport");
            NotificationCompat.Builder iconBuilder = builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_notification));
            iconBuilder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
            NotificationCompat.Builder contentBuilder = iconBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle((CharSequence) notification.getTitle())
                    .setContentText((CharSequence) notification.getBody());
            contentBuilder.setVisibility(1);

            // Auto-cancel removes the notification once the user taps it.
            notificationManager.notify(id, contentBuilder.setDefaults(-1).setAutoCancel(true).build());
        }

        // This line runs even when no notification manager was found, so the log does not prove a
        // notification was shown.
        logInfo(TAG, "FCM received. Notification sent");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
