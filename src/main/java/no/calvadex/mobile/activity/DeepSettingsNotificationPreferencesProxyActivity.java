package no.calvadex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;

import no.calvadex.mobile.activity.fragment.SettingsFragment;

/**
 * Opens the settings screen on the "asn" preference screen and finishes at once.
 */
public class DeepSettingsNotificationPreferencesProxyActivity extends BaseActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent i = SettingsFragment.createActivityIntent(this, "asn");
    startActivity(i);
    // Finishing at once keeps this proxy off the back stack, so back from settings does not land
    // on an empty screen.
    finish();
  }
}
