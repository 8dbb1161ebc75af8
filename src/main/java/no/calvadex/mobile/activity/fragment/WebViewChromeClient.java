/*
 * WebView chrome callbacks. Every geolocation prompt is granted without being remembered, and only
 * error-level console messages are logged, under the CityBikeFragment tag.
 */
package no.calvadex.mobile.activity.fragment;

import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import no.calvadex.mobile.util.Logger;

public final class WebViewChromeClient extends WebChromeClient {

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (callback == null) {
            return;
        }

        // Passing allow=true and retain=false grants this origin now without storing the choice,
        // so later requests prompt again.
        callback.invoke(origin, true, false);
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage != null) {
            ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
            if (level == ConsoleMessage.MessageLevel.ERROR) {
                CityBikeFragment.Companion companion = CityBikeFragment.Companion;
                String text = consoleMessage.message();
                // A missing message text is logged as an empty string.
                Logger.logWarning(companion.getTAG(), text == null ? "" : text);
            }
        }

        // True marks every message as handled by the client, including null and non-error messages
        // that were not logged here.
        return true;
    }
}
