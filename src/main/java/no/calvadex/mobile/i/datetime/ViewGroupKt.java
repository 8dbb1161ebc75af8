package no.calvadex.mobile.i.datetime;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class ViewGroupKt {
    public static final void withoutLayoutTransition(ViewGroup $this$withoutLayoutTransition, Function0<Unit> task) {
        Intrinsics.checkNotNullParameter($this$withoutLayoutTransition, "<this>");
        Intrinsics.checkNotNullParameter(task, "task");
        // Removing the transition keeps changes made inside task from animating.
        $this$withoutLayoutTransition.setLayoutTransition((LayoutTransition)null);
        task.invoke();
        // The previous transition is not restored; a new one with type 4, changing, is always
        // installed.
        LayoutTransition onLayoutTransition = new LayoutTransition();
        onLayoutTransition.enableTransitionType(4);
        $this$withoutLayoutTransition.setLayoutTransition(onLayoutTransition);
    }

    /**
     * The returned view is live; each iterator reads the group's current children.
     */
    public static final Iterable<View> children(final ViewGroup $this$children) {
        Intrinsics.checkNotNullParameter($this$children, "<this>");
        final class ChildViews implements KMappedMarker, Iterable<View> {
            @Override
            public final Iterator iterator() {
                return (Iterator)(new ChildViewIterator($this$children));
            }
        }
        return new ChildViews();
    }
}
