/*
 * Measures the layout normally, then measures each shorter visible child again at the tallest
 * child's height, and corrects its own height to match.
 */
package no.calvadex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} that gives all its visible children the height of the tallest one.
 */
public class SameHeightLinearLayout extends LinearLayout {
    public SameHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so that every child has a measured height to compare.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }
        int exactHeight = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        int growth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && child.getMeasuredHeight() != maxHeight) {
                growth += maxHeight - child.getMeasuredHeight();
                // The width stays as measured and only the height is forced. Example: heights 40,
                // 60 and 50 give a max of 60 and a growth of 20 + 10 = 30.
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), exactHeight);
            }
        }
        if (getOrientation() == HORIZONTAL) {
            // Side by side, the row needs the tallest child plus vertical padding, and never less
            // than super measured.
            setMeasuredDimension(getMeasuredWidth(), Math.max(getMeasuredHeight(),
                    maxHeight + getPaddingTop() + getPaddingBottom()));
        } else {
            // Stacked children add up, so the total grows by the summed growth, 30 in the example.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + growth);
        }
    }
}
