/*
 * One-argument function, used as a shared instance, that resets local app data for a worker task.
 * The bridge invoke casts its argument to Context. The private invoke empties the listed database
 * tables, clears the restore-checked flag and then clears the stored preferences, returning Unit.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import androidx.annotation.WorkerThread;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.base.FareLimitPrefs;
import no.calvadex.mobile.base.PreferencesBase;

public final class ResetAppDataAction extends Lambda implements Function1 {
    public static final ResetAppDataAction INSTANCE = new ResetAppDataAction();

    @Override
    public final Object invoke(Object arg) {
        return this.invoke((Context) arg);
    }

    /**
     * Wipes all database tables and clears the stored preferences.
     */
    @WorkerThread
    private Unit invoke(@NotNull Context context) {
        SecurityServiceHelper.wipeDatabase(context);
        FareLimitPrefs.clearRestoreChecked(context);
        PreferencesBase.clearPrefs(context);
        return Unit.INSTANCE;
    }

    ResetAppDataAction() {
        super(1);
    }
}
