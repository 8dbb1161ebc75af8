/*
 * Sets one side of a view's padding in pixels while rereading and keeping the other three sides.
 * With padding left 8, top 4, right 8, bottom 4, setPaddingTop(view, 16) leaves left 8, top 16,
 * right 8, bottom 4.
 */
package no.calvadex.mobile.i.datetime;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ViewPaddingKt {
    public static final void setPaddingTop(View view, int paddingPx) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setPadding(view.getPaddingLeft(), paddingPx, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static final void setPaddingRight(View view, int paddingPx) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), paddingPx, view.getPaddingBottom());
    }

    public static final void setPaddingBottom(View view, int paddingPx) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingPx);
    }
}
