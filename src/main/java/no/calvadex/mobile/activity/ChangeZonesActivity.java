/*
 * Hosts ChangeZonesFragment under the change zones toolbar title and reports a cancelled result
 * when the user leaves through the home button.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ChangeZonesFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class ChangeZonesActivity extends SingleFragmentActivity<ChangeZonesFragment> {
  public Map<Integer, View> viewCache = new LinkedHashMap();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.change_zones, true);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // Home sets RESULT_CANCELED before finish, so the starting screen receives a cancel. Other
    // items fall through to the default handling.
    if (item.getItemId() == android.R.id.home) {
      this.setResult(RESULT_CANCELED);
      this.finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }
}
