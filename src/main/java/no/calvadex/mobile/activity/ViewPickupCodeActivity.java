/*
 * Hosts the pickup code fragment and titles the toolbar from the pickup code carried in the
 * launching intent. Home goes up to MainActivity.
 */
package no.calvadex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import no.calvadex.mobile.activity.fragment.ViewPickupCodeFragment;
import no.calvadex.mobile.util.ToolbarHelper;
import no.calvadex.mobile.model.room.PickupCodeWrapper;

public class ViewPickupCodeActivity extends SingleFragmentActivity<ViewPickupCodeFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // The title comes from title() on a PickupCodeWrapper rebuilt from the bundle stored under the
    // wrapper's class name.
    ToolbarHelper.setupToolbarTitle(this, new PickupCodeWrapper(intent.getBundleExtra(PickupCodeWrapper.Companion.getClassName())).title(), true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // MainActivity is the up target for this screen.
    return handleHomeSelected(item, MainActivity.class);
  }
}
