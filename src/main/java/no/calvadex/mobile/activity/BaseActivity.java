package no.calvadex.mobile.activity;

import android.content.Context;

import androidx.appcompat.app.c_2;

import no.calvadex.mobile.model.ContextManagerProvider;

public abstract class BaseActivity extends c_2 implements ContextManagerProvider {
    @Override
    public androidx.g.a.a_2 getManager() {
        return androidx.g.a.a_2.a(this);
    }

    @Override
    public Context getContext() {
        // Returns the base context, not the activity itself.
        return getBaseContext();
    }
}
