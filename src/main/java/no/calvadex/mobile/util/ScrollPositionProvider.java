/*
 * Reports the vertical scroll offset of the wrapped ScrollView, falling back to listView when
 * scrollView is null; only scrollView is set by the constructor.
 */
package no.calvadex.mobile.util;

import android.widget.ListView;
import android.widget.ScrollView;

public final class ScrollPositionProvider {
    ListView listView;
    ScrollView scrollView;

    public final int getScrollPosition() {


        ScrollView scrollView = this.scrollView;
        int scrollY;
        if (scrollView != null) {
            scrollY = scrollView.getScrollY();
        } else {
            scrollY = this.listView.getScrollY();
        }

        return scrollY;

    }

    public ScrollPositionProvider(ScrollView scrollView) {
        this.scrollView = scrollView;

    }

}
