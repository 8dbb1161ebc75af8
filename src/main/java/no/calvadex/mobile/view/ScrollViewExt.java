package no.calvadex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * An extension of {@link ScrollView} that lets us capture when the user
 * scrolls.
 */
public class ScrollViewExt extends ScrollView {
    /**
     * A listener that intercepts when the user scrolls.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollViewExt sender, int l, int t, int oldl, int oldt);
    }

    /**
     * Holds one listener; setting another replaces it, and null turns notification off.
     */
    private OnScrollChangedListener scrollListener;

    public ScrollViewExt(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Registers a listener that gets notified of scroll events.
     *
     * @param listener the listener to notify.
     */
    public void setOnScrollListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener is told before the superclass runs and gets this view with the new and old
        // scroll positions.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
