/*
 * Gives every activity a ContextManagerProvider implementation, with a LoaderManager scoped to
 * this activity and the activity's base context.
 */
package no.calvadex.mobile.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import no.calvadex.mobile.model.ContextManagerProvider;

public abstract class BaseActivity extends AppCompatActivity implements ContextManagerProvider {
    @Override
    public androidx.loader.app.LoaderManager getManager() {
        return androidx.loader.app.LoaderManager.getInstance(this);
    }

    @Override
    public Context getContext() {
        // Returns the wrapped base context, not the activity itself.
        return getBaseContext();
    }
}
