/*
 * Hosts the phone number entry fragment and picks the toolbar title from the registration source
 * named in the launching intent. Home only finishes the activity, without setting a result or
 * navigating up.
 */
package no.calvadex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.RegistrationEnterPhoneNumberFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class RegistrationEnterPhoneNumberActivity extends SingleFragmentActivity<RegistrationEnterPhoneNumberFragment> {

    public Map<Integer, View> viewsById = new LinkedHashMap();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RegistrationEnterPhoneNumberFragment.RegistrationSource source;
        Intent intent = getIntent();
        RegistrationEnterPhoneNumberFragment.RegistrationSource.Companion companion = RegistrationEnterPhoneNumberFragment.RegistrationSource.Companion;
        String sourceName = intent.getStringExtra(companion.getSOURCE_EXTRA_KEY());
        // The source extra is required, so onCreate throws IllegalStateException before any
        // toolbar is set up when it is absent.
        if (sourceName == null) {
            throw new IllegalStateException();
        }

        source = RegistrationEnterPhoneNumberFragment.RegistrationSource.valueOf(sourceName);
        // A source whose flow is REGISTRATION gets the registration title, and any other flow gets
        // the phone number title.
        ToolbarHelper.setupToolbar(this, source.getFlow() == RegistrationEnterPhoneNumberFragment.RegistrationSource.RegistrationFlow.REGISTRATION ? R.string.registration : R.string.phone_number, true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Unlike PhoneRegistrationActivity, no result code is set before finishing, and the
            // source is not consulted on the way back.
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
