/*
 * Base AsyncTaskLoader that keeps the Bundle it was created with; subclasses provide the loading
 * itself.
 */
package no.calvadex.mobile.loader;

import android.content.Context;
import android.os.Bundle;

@Deprecated
public abstract class AbstractAppServerLoader<T> extends androidx.loader.content.AsyncTaskLoader<T> {
    private final Bundle args;

    public AbstractAppServerLoader(Context context, Bundle bundle) {
        super(context);
        this.args = bundle;
    }
}
