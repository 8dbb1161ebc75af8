/*
 * Walks a ViewGroup's children in index order from 0; hasNext rereads getChildCount each time, so
 * the bound follows the group's current child count, and remove always throws.
 */
package no.calvadex.mobile.i.datetime;

import android.view.ViewGroup;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class ChildViewIterator implements KMappedMarker, Iterator {
    private int index;
    final ViewGroup viewGroup;

    ChildViewIterator(ViewGroup group) {
        this.viewGroup = group;
    }

    public final boolean hasNext() {
        return this.index < viewGroup.getChildCount();
    }

    public final Object next() {
        return viewGroup.getChildAt(this.index++);
    }

    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
