/*
 * Hosts ListRealtimeFavoritesFragment under the realtime favorites title. Every menu selection,
 * home or not, goes to handleHomeSelected with MainActivity as the class passed.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ListRealtimeFavoritesFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class ListRealtimeFavoritesActivity extends SingleFragmentActivity<ListRealtimeFavoritesFragment> {
  public Map<Integer, View> viewCache = new LinkedHashMap();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.realtime_favorites, true);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    return this.handleHomeSelected(item, MainActivity.class);
  }
}
