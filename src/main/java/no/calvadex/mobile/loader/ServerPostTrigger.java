package no.calvadex.mobile.loader;

import android.content.Context;

import no.calvadex.mobile.base.FcmPrefs;
import no.calvadex.mobile.favorites.Constants;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.api.CloudPushApi;
import no.calvadex.mobile.util.Logger;

public final class ServerPostTrigger {

    // Sends a stored FCM registration id to the app server on a low-priority thread
    public static void sendRegistrationIdAsync(Context context) {
        Thread thread = new Thread(() -> sendRegistrationId(context));
        // Priority 1 is Thread.MIN_PRIORITY, so the upload yields to other threads.
        thread.setPriority(1);
        thread.start();
    }

    private static void sendRegistrationId(Context context) {
        try {
            String fcmRegId = FcmPrefs.FcmPrefsHelper.getFcmRegId(context);
            // Nothing is sent for a null id or one for which StringsKt.isBlank returns true.
            if (fcmRegId != null && !kotlin.text.StringsKt.isBlank(fcmRegId)) {
                try {
                    CloudPushApi.addCloudPushId(ClientInfo.create(context), fcmRegId);
                    // The id is cleared only after the upload returns, so a failed upload leaves
                    // it stored for the next trigger.
                    FcmPrefs.FcmPrefsHelper.clearFcmRegId(context);
                    Constants.getClassName();
                    kotlin.jvm.internal.Intrinsics.stringPlus("New FCM reg. ID sent to AppServer: ", (Object) fcmRegId);
                } catch (Exception unused) {
                    Constants.getClassName();
                }
            }
        } catch (Exception e) {
            Logger.logException("ServerPostTrigger", e.getLocalizedMessage(), e);
        }
    }
}
