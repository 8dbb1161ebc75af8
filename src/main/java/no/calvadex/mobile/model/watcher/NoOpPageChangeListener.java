package no.calvadex.mobile.model.watcher;

import androidx.viewpager.widget.ViewPager;

/**
 * All callbacks do nothing; onPageSelected is the only one not final, so it is the only one subclasses can
 * override.
 */
public class NoOpPageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageSelected(int position) {
    }
}
