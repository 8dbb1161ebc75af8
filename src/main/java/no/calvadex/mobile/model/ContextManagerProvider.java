package no.calvadex.mobile.model;

import android.content.Context;

/**
 * Marked deprecated; every implementation and call raises a deprecation warning.
 */
@Deprecated
public interface ContextManagerProvider {

    androidx.g.a.a_2 getManager();

    Context getContext();
}
