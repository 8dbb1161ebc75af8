package no.calvadex.mobile.favorites;

import androidx.annotation.UiThread;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.data.callback.AbstractCallback;

/**
 * Entry point for the server status check.
 */
public final class StatusService {
    public static final StatusCompanion Companion = new StatusCompanion();

    /** Kotlin callers reach the companion's checkStatus through the class. */
    public static void checkStatus(final AbstractCallback<Holder<Unit>> callback) {
        StatusCompanion.checkStatus(callback);
    }

    public static final class StatusCompanion {
        /**
         * Checks if the service is up and running.
         *
         * @param callback User callback.
         */
        @UiThread
        public static void checkStatus(@NotNull final AbstractCallback<Holder<Unit>> callback) {
        // The shared CheckStatusAction is handed to workerTask, since the action is marked to run
        // on a worker thread.
        WorkerTaskKt.workerTask(callback, (Function1)CheckStatusAction.INSTANCE);
        }

        private StatusCompanion() {
        }

    }
}
