/*
 * Hosts the fragment for adding a new payment reference, titled from the add-new-payment-reference
 * string. Home does not navigate up. It sets RESULT_CANCELED and finishes, which returns to
 * whichever screen started this activity.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.PickNewPaymentFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class PickNewPaymentActivity extends SingleFragmentActivity<PickNewPaymentFragment> {

    public Map<Integer, View> viewsById = new LinkedHashMap();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolbarHelper.setupToolbar(this, R.string.add_new_payment_reference, true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Set before finish, so a caller that awaits a result is told that nothing was picked.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
