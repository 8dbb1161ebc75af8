package no.calvadex.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import no.akt.aktbillett.R;

public class PickLocationActivity extends BaseActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.pick_location_activity);

    // start the postponed transition when the view is drawn
    // which happens at least slightly after we just created it
    postponeEnterTransition();

    // This pre-draw listener runs once. It removes itself before starting the transition, so the
    // transition starts only on the first frame, and returning true lets that frame draw.
    final View decorView = getWindow().getDecorView();
    decorView.getViewTreeObserver().addOnPreDrawListener(
      new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public final boolean onPreDraw() {
          decorView.getViewTreeObserver().removeOnPreDrawListener(this);
          startPostponedEnterTransition();
          return true;
        }
      }
    );
  }
}
