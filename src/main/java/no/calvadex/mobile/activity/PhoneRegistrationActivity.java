/*
 * Hosts the phone registration fragment under a phone number toolbar. On home it marks the result
 * as cancelled, then reads the registration source that started it from the intent. Sources that
 * need consent finish back to their caller, and the others go up to settings.
 */
package no.calvadex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.PhoneRegistrationFragment;
import no.calvadex.mobile.activity.fragment.RegistrationEnterPhoneNumberFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class PhoneRegistrationActivity extends SingleFragmentActivity<PhoneRegistrationFragment> {

    public Map<Integer, View> viewsById = new LinkedHashMap();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolbarHelper.setupToolbar(this, R.string.phone_number, true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Set before either branch, so a caller waiting for a result sees a cancel whether the
            // activity finishes or navigates up.
            setResult(RESULT_CANCELED);

            Intent intent = getIntent();
            RegistrationEnterPhoneNumberFragment.RegistrationSource source;
            RegistrationEnterPhoneNumberFragment.RegistrationSource.Companion companion = RegistrationEnterPhoneNumberFragment.RegistrationSource.Companion;
            String sourceName = intent.getStringExtra(companion.getSOURCE_EXTRA_KEY());
            // The source extra is required, because without it there is no way to choose a back
            // route, so a missing name fails fast here.
            if (sourceName == null) {
                throw new IllegalStateException();
            }

            // A name that matches no RegistrationSource constant makes valueOf throw
            // IllegalArgumentException.
            source = RegistrationEnterPhoneNumberFragment.RegistrationSource.valueOf(sourceName);
            if (source.getNeedsConsent()) {
                finish();
            } else {
                handleHomeSelected(item, SettingsActivity.class);
            }

            // Home is reported as handled on both branches, and the return value of
            // handleHomeSelected is not used.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
