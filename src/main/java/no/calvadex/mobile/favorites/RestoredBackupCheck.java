/*
 * Background check for a restored backup, run as a one-argument function by a worker task. It
 * first registers the migration callback with the database, then reads the instance name and the
 * instance id through the callback's application context. Any exception from those reads is logged
 * and turns the result to false. getInstanceId requests and stores a new id from the server when
 * none is stored.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.MigrationCallback;
import no.calvadex.mobile.data.callback.AbstractCallback;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.util.Logger;

/**
 * Checks whether the stored instance data can still be read, returning false if it could not.
 */
public final class RestoredBackupCheck extends Lambda implements Function1 {

    final AbstractCallback<Boolean> callback;
    final MigrationCallback migrationCallback;

    @Override
    public final Object invoke(Object arg) {
        return this.invoke((Context) arg);
    }

    private Boolean invoke(@NotNull Context it) {
        // Registered before the reads so that a database migration they trigger reports to
        // migrationCallback.
        AppDatabase.Companion.registerMigrationCallback(callback.appContext, migrationCallback);

        boolean readable;
        try {
            InstanceNamePrefs.InstanceNamePrefsHelper instanceNamePrefsHelper = InstanceNamePrefs.Companion;
            instanceNamePrefsHelper.getInstanceName(callback.appContext);
            SecurityServiceManager.getInstanceId(callback.appContext);
            readable = true;
        } catch (Exception e) {
            Logger.logThrowable(SecurityServiceHelper.getTag(), "This application has been identified as a restored backup, and has been reset.", (Throwable) e);
            readable = false;
        }
        return readable;
    }

    public RestoredBackupCheck(@NotNull AbstractCallback<Boolean> callback, @NotNull MigrationCallback migrationCallback) {
        super(1);
        this.callback = callback;
        this.migrationCallback = migrationCallback;
    }
}
