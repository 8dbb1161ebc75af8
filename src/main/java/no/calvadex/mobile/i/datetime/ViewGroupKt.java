/*
 * Helpers for ViewGroup: one runs a change with layout animation switched off, and the other
 * exposes the child views as a reusable Iterable.
 */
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
    public static final void withoutLayoutTransition(ViewGroup viewGroup, Function0<Unit> task) {
        Intrinsics.checkNotNullParameter(viewGroup, "<this>");
        Intrinsics.checkNotNullParameter(task, "task");
        // Cleared before task runs so its child changes apply without animation; if task throws,
        // no transition is installed afterwards.
        viewGroup.setLayoutTransition(null);
        task.invoke();
        // The previous transition is not restored; a new one of type CHANGING is always installed.
        LayoutTransition onLayoutTransition = new LayoutTransition();
        onLayoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        viewGroup.setLayoutTransition(onLayoutTransition);
    }

    public static final Iterable<View> children(final ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(viewGroup, "<this>");
        // Each iterator() call starts a fresh ChildViewIterator at index 0, so the Iterable can be
        // looped repeatedly and sees the children present at that time.
        final class ChildViews implements KMappedMarker, Iterable<View> {
            @Override
            public final Iterator iterator() {
                return new ChildViewIterator(viewGroup);
            }
        }
        return new ChildViews();
    }
}
