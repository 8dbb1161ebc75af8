/*
 * Deprecated contract for objects that supply a loader manager and a Context.
 */
package no.calvadex.mobile.model;

import android.content.Context;

@Deprecated
public interface ContextManagerProvider {

    androidx.loader.app.LoaderManager getManager();

    Context getContext();
}
