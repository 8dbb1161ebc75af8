/*
 * Hosts EmailRegistrationFragment under the email address title. Every menu selection goes to
 * handleHomeSelected, with SettingsActivity as the class given for home.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.EmailRegistrationFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public class EmailRegistrationActivity extends SingleFragmentActivity<EmailRegistrationFragment> {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolbarHelper.setupToolbar(this, R.string.email_address, true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return handleHomeSelected(item, SettingsActivity.class);
    }
}
