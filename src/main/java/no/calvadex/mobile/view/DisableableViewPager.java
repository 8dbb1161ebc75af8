package no.calvadex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * An extension of {@link ViewPager} that lets consumers of this control turn off
 * swiping through pages interactively. It still allows non-interactive changes
 * such as using {@link ViewPager#setCurrentItem(int, boolean)}.
 */
public class DisableableViewPager extends ViewPager {
    /**
     * Swiping is on until setPagingEnabled(false).
     */
    private boolean pagingEnabled = true;

    public DisableableViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, touches are neither handled nor intercepted, so children still get them
        // and setCurrentItem keeps working.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
