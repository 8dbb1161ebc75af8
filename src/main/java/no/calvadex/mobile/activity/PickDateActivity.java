/*
 * Hosts the date picking fragment and titles the toolbar from the window title carried in the
 * DateTimeDialogData bundle of the launching intent. Home cancels and finishes, so the caller
 * receives RESULT_CANCELED.
 */
package no.calvadex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import no.calvadex.mobile.activity.fragment.PickDateFragment;
import no.calvadex.mobile.util.ToolbarHelper;
import no.calvadex.mobile.model.DateTimeDialogData;

public class PickDateActivity extends SingleFragmentActivity<PickDateFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // The dialog data is rebuilt from the bundle stored under DateTimeDialogData's tag.
    DateTimeDialogData data = new DateTimeDialogData(intent.getBundleExtra(DateTimeDialogData.getTag()));
    ToolbarHelper.setupToolbarTitle(this, data.windowTitle, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      setResult(RESULT_CANCELED);
      finish();
      return true;
    }
    // Items other than home fall through to the framework's default handling.
    return super.onOptionsItemSelected(item);
  }
}
