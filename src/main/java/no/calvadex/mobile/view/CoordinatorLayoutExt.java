package no.calvadex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * An extension of {@link CoordinatorLayout} that adds a scroll listener to know when
 * nested scrolls have occurred.
 */
public class CoordinatorLayoutExt extends CoordinatorLayout {
    /**
     * A listener that intercepts nested scroll events.
     */
    public interface OnScrollListener {
        /**
         * Called in response to
         * {@link CoordinatorLayoutExt#b(View, View, int, int)}
         *
         * @param source the initiating view
         * @param target the view that will consume the scroll
         * @param axes the axes that are about to be scrolled
         */
        void onScrollChanged(View source, View target, int axes);
    }

    /**
     * Holds one listener; setting another replaces it, and null turns notification off.
     */
    private OnScrollListener scrollListener;

    public CoordinatorLayoutExt(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Registers a listener for monitoring changes in scrolling.
     *
     * @param listener the scroll listener to be notified
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public final void onNestedScrollAccepted(@NonNull View source, @NonNull View target, int axes, int type) {
        // The listener is told before the superclass runs. The type argument is not passed on to
        // it.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(source, target, axes);
        }
        // The superclass still handles the call, so the listener only observes and cannot block
        // it.
        super.onNestedScrollAccepted(source, target, axes, type);
    }
}
