/*
 * Packages the arguments for ZoneMapCache.ZoneMapWriter.writePosition so the call can be queued
 * and run later as a Runnable.
 */
package no.calvadex.mobile.model.cache.products;

import kotlin.jvm.internal.Ref;

import android.content.Context;

public final class WritePositionRunnable implements Runnable
{
    public final Context context;
    public final int index;
    public final String name;
    /**
     * A Kotlin reference cell that is read only in run, so a value stored in it after construction
     * is the one written.
     */
    public final Ref.ObjectRef data;
    public final String text;
    public final Thread thread;

    public WritePositionRunnable(
        Context context, int index, String name, Ref.ObjectRef data, String text,
        Thread thread
    )
    {
        this.context = context;
        this.index = index;
        this.name = name;
        this.data = data;
        this.text = text;
        this.thread = thread;
    }

    @Override
    public final void run()
    {
        // The cell's element is cast to Float when run executes, and any other type throws
        // ClassCastException here.
        ZoneMapCache.ZoneMapWriter.writePosition(
            context, index, name, (Float) data.element, text, thread
        );
    }
}
