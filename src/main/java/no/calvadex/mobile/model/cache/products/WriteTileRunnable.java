/*
 * Packages the arguments for ZoneMapCache.ZoneMapWriter.writeTile, including a second reference
 * cell, so the call can be queued and run later as a Runnable.
 */
package no.calvadex.mobile.model.cache.products;

import kotlin.jvm.internal.Ref;

import android.content.Context;

public final class WriteTileRunnable implements Runnable
{
    public final Context context;
    public final int index;
    public final String name;
    /**
     * data and extraData are Kotlin reference cells that are dereferenced only in run, so values
     * set after construction are the ones used.
     */
    public final Ref.ObjectRef data;
    public final String text;
    public final Ref.ObjectRef extraData;
    public final Thread thread;

    public WriteTileRunnable(
        Context context, int index, String name, Ref.ObjectRef data, String text,
        Ref.ObjectRef extraData, Thread thread
    )
    {
        this.context = context;
        this.index = index;
        this.name = name;
        this.data = data;
        this.text = text;
        this.extraData = extraData;
        this.thread = thread;
    }

    @Override
    public final void run()
    {
        // data.element must hold a Float and extraData.element a String, or the casts throw
        // ClassCastException.
        ZoneMapCache.ZoneMapWriter.writeTile(
            context, index, name, (Float) data.element, text, (String) extraData.element, thread
        );
    }
}
