package no.calvadex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Custom implementation of {@link android.widget.TextView} that reports the start and end
 * of its animations to a callback.
 */
public class CountdownTextView extends AppCompatTextView {
    /**
     * A callback that can be registered with {@link CountdownTextView} to listen for animation
     * events, such as starting and stopping.
     */
    public interface AnimationCallback {
        /**
         * Invoked when the animation has started.
         */
        void onAnimationStarted();

        /**
         * Invoked when the animation has ended.
         */
        void onAnimationEnded();
    }

    /**
     * Holds one callback; null turns notification off.
     */
    private AnimationCallback callback;

    public CountdownTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Registers an animation callback.
     *
     * @param callback the callback to pass events to.
     */
    public void setCallback(@Nullable AnimationCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onAnimationEnd() {
        // The view's own handling runs first, so the callback sees the animation already ended.
        super.onAnimationEnd();
        if (callback != null) {
            callback.onAnimationEnded();
        }
    }

    @Override
    protected void onAnimationStart() {
        // The view's own handling runs first, then the callback is told.
        super.onAnimationStart();
        if (callback != null) {
            callback.onAnimationStarted();
        }
    }
}
