/*
 * Entry screen that shows the launcher layout without a title bar, runs Logger.detectDebuggable on
 * the application context, and creates the notification channels on each creation.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.Window;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.NotificationChannels;

public class LauncherActivity extends BaseActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before content is set, so this call precedes
    // super.onCreate and setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.launcher_activity);
    Logger.detectDebuggable(getApplicationContext());

    NotificationChannels.createNotificationChannels(this);
  }
}
