package no.calvadex.mobile.i.datetime;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Each setter changes one side in pixels and passes the current values of the other three so they
 * stay as they are.
 */
public final class ViewPaddingKt {
    public static final void setPaddingTop(View $this$setPaddingTop, int paddingPx) {
        Intrinsics.checkNotNullParameter($this$setPaddingTop, "<this>");
        $this$setPaddingTop.setPadding($this$setPaddingTop.getPaddingLeft(), paddingPx, $this$setPaddingTop.getPaddingRight(), $this$setPaddingTop.getPaddingBottom());
    }

    public static final void setPaddingRight(View $this$setPaddingRight, int paddingPx) {
        Intrinsics.checkNotNullParameter($this$setPaddingRight, "<this>");
        $this$setPaddingRight.setPadding($this$setPaddingRight.getPaddingLeft(), $this$setPaddingRight.getPaddingTop(), paddingPx, $this$setPaddingRight.getPaddingBottom());
    }

    public static final void setPaddingBottom(View $this$setPaddingBottom, int paddingPx) {
        Intrinsics.checkNotNullParameter($this$setPaddingBottom, "<this>");
        $this$setPaddingBottom.setPadding($this$setPaddingBottom.getPaddingLeft(), $this$setPaddingBottom.getPaddingTop(), $this$setPaddingBottom.getPaddingRight(), paddingPx);
    }
}
