/*
 * Holds one pager page: the title shown for it and the view that becomes its content.
 */
package no.calvadex.mobile.activity.adapter;

import android.view.View;

import androidx.annotation.NonNull;

public final class PagerItem {
    @NonNull final String title;
    @NonNull final View view;

    public PagerItem(@NonNull String title, @NonNull View view) {
        this.title = title;
        this.view = view;
    }
}
