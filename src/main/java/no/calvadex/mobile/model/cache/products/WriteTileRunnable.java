package no.calvadex.mobile.model.cache.products;

import a.f.b.i;

import android.content.Context;

/**
 * Captures every argument for ZoneMapWriter.Companion.writeTile so the write can run later on
 * whichever thread executes this runnable.
 */
public final class WriteTileRunnable implements Runnable
{
    public final Context context;
    public final int index;
    public final String name;
    public final i.c_2 data;
    public final String text;
    public final i.c_2 extraData;
    public final Thread thread;

    public WriteTileRunnable(
        Context context, int index, String name, i.c_2 data, String text,
        i.c_2 extraData, Thread thread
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
        // The thread field is only forwarded; this runnable never starts or joins it.
        ZoneMapWriter.Companion.writeTile(
            context, index, name, data, text, extraData, thread
        );
    }
}
