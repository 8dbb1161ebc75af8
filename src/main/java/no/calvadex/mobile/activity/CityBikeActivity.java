/*
 * Hosts CityBikeFragment with the city scooter string as its toolbar title. MainActivity opens
 * this screen from its bottom bar, and the home button is handed to handleHomeSelected with
 * MainActivity as the target.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.CityBikeFragment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class CityBikeActivity extends SingleFragmentActivity<CityBikeFragment> {
  public static final CityBikeActivity.CityBikeCompanion companion = new CityBikeActivity.CityBikeCompanion((byte)0);
  private static final String TAG = CityBikeActivity.class.getName();
  public Map<Integer, View> viewCache = new LinkedHashMap();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.city_scooter, true);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    return this.handleHomeSelected(item, MainActivity.class);
  }

  /**
   * Has no members beyond its constructors. The byte argument of the public constructor is ignored
   * and only tells it apart from the private one.
   */
  public static final class CityBikeCompanion {
    private CityBikeCompanion() {
    }

    public CityBikeCompanion(byte defaultConstructorMarker) {
      this();
    }
  }
}
