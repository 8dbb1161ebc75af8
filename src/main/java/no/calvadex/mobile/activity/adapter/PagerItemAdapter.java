/*
 * Serves a list of ready-made PagerItem views to a ViewPager, using each page's view as the object
 * that identifies that page. Views are attached to the container when the pager asks for a
 * position and detached when it destroys one. When the container is a DynamicHeightViewPager, the
 * current page's view is handed to it so it can size to that page.
 */
package no.calvadex.mobile.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import no.calvadex.mobile.view.DynamicHeightViewPager;

public final class PagerItemAdapter extends PagerAdapter {
    @NonNull
    private final List<PagerItem> pages;

    public PagerItemAdapter(@NonNull List<PagerItem> pages) {
        // The caller's list is kept as given, and getCount reads its size on each call.
        this.pages = pages;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View view = pages.get(position).view;
        container.addView(view);
        // Returning the view itself as the page object is what lets isViewFromObject match by
        // identity and lets destroyItem cast it back to View.
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final int getCount() {
        return pages.size();
    }

    @Nullable
    @Override
    public final CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }

    @Override
    public final void setPrimaryItem(@Nullable ViewGroup container, int position, @Nullable Object object) {
        // contentView is set before requestLayout, so the layout pass that follows works with the
        // newly current page.
        super.setPrimaryItem(container, position, object);
        if (container instanceof DynamicHeightViewPager) {
            ((DynamicHeightViewPager) container).contentView = (View) object;
            ((DynamicHeightViewPager) container).requestLayout();
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
