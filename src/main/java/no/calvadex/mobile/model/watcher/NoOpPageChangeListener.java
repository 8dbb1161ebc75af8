package no.calvadex.mobile.model.watcher;

import androidx.viewpager.widget.ViewPager;

/**
 * All callbacks do nothing; a(int) is the only one not final, so it is the only one subclasses can
 * override.
 */
public class NoOpPageChangeListener implements ViewPager.f {
    @Override
    public final void a(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void b(int i) {
    }

    @Override
    public void a(int position) {
    }
}
