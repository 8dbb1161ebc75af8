/*
 * Layout animation helpers. collapseView shrinks a view's height to zero over time and then hides
 * it. enableLayoutTransitions turns on change animations for a container that already has a
 * LayoutTransition.
 */
package no.calvadex.mobile.util;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ViewAnimations {

    public static void collapseView(View view) {
        final int measuredHeight = view.getMeasuredHeight();

        Animation collapseAnimation = new Animation() {
            @Override
            protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
                // On the last frame the view is set to GONE instead of height 0; its layout params
                // keep the last small height, so showing it again needs the height reset.
                if (interpolatedTime == 1.0f){
                    view.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
                    // The height falls linearly with interpolated time: a 300 px view is 150 px
                    // tall at time 0.5.
                    viewLayoutParams.height = measuredHeight - ((int) (measuredHeight * interpolatedTime));
                    view.requestLayout();
                }
            }

            @Override
            public final boolean willChangeBounds() {
                return true;
            }
        };

        // One millisecond per dp of height
        collapseAnimation.setDuration((int) (measuredHeight / view.getContext().getResources().getDisplayMetrics().density));
        // measuredHeight comes from the last measure pass, so the view must already be laid out;
        // at density 2 a 300 px view collapses in 150 ms.
        view.startAnimation(collapseAnimation);
    }

    public static void enableLayoutTransitions(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        // Expects the group to already have a LayoutTransition, such as one set by
        // animateLayoutChanges; CHANGING also animates bounds changes that are not caused by
        // adding or removing children.
        group.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }
}
