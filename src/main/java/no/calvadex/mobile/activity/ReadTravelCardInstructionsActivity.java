/*
 * Travel card screen. After the SingleFragmentActivity setup, onCreate titles the toolbar with the
 * travelcard string, and menu selections are delegated to handleHomeSelected.
 */
package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ReadTravelCardInstructionsFragment;
import no.calvadex.mobile.util.ToolbarHelper;

/**
 * Hosts ReadTravelCardInstructionsFragment, which reads a travel card over NFC. Up returns to MainActivity.
 */
public class ReadTravelCardInstructionsActivity extends SingleFragmentActivity<ReadTravelCardInstructionsFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ToolbarHelper.setupToolbar(this, R.string.travelcard, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // MainActivity is the Up target, and the boolean from handleHomeSelected is returned unchanged
    // for every item.
    return handleHomeSelected(item, MainActivity.class);
  }
}
