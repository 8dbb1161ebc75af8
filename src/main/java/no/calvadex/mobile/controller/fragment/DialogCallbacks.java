/*
 * Declares the callbacks a dialog's host receives: a result with its request code and extras, an
 * error with the failing AppException, progress updates and dismissal; NO_OP_CALLBACKS exposes one
 * shared Companion instance.
 */
package no.calvadex.mobile.controller.fragment;

import android.os.Bundle;

import no.calvadex.mobile.error.AppException;

/**
 * Callbacks from dialogs.
 */
public interface DialogCallbacks {
    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    Companion NO_OP_CALLBACKS = Companion.INSTANCE;

    void onResult(int requestCode, Bundle extra);

    void onError(AppException error, int requestCode, Bundle resultBundle);

    void onProgress(int progress);

    void onDismiss();

}
