package no.calvadex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

// ViewPager subclass that allows you to dynamically determine the required height
// based on the view you've registered in 'contentView'.
public class DynamicHeightViewPager extends ViewPager {
    public View contentView;

    public DynamicHeightViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a content view the pager measures like a plain ViewPager.
        if (contentView == null) {
            // default implementation
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Measure the content view with the given width and an unbounded height
        contentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The pager gets exactly the content's height, with anything not above 0 clamped to 0.
        // Example: content measuring 320 px makes the pager 320 px high, with the width spec
        // unchanged.
        int newHeight = contentView.getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((newHeight > 0) ? newHeight : 0, MeasureSpec.EXACTLY));
    }
}
