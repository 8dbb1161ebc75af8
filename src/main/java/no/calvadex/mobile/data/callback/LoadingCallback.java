/*
 * Turns data-load events into UI feedback: showLoading shows a snackbar built from messageId and
 * extras, onError hands the exception with the same messageId and extras to the dialog helper, and
 * onSystemError routes three server error codes to their own dialogs. Results arrive wrapped in a
 * Holder; handleResponse unwraps it and passes the value to the subclass's onDataLoaded. Each of
 * the three routed codes has a flag that is true from construction and that markErrorHandled
 * clears. The flag is read only when that code's dialog is shown, so it must be cleared before the
 * error arrives to have any effect.
 */
package no.calvadex.mobile.data.callback;

import kotlin.Unit;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import com.google.android.material.snackbar.Snackbar;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.SnackbarProvider;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Holder;

public abstract class LoadingCallback<T> extends SnackbarLoadingRequest<Holder<T>> {
    private final SnackbarProvider fragment;
    private final ExceptionDialogHelper dialogController;
    private final OfflineSnackbarController offlineSnackbarController;
    private final Bundle extras;

    /**
     * Per-error-code flag forwarded to the dialog helper; only codes 50, 904 and 1009 are ever
     * read.
     */
    private final SparseBooleanArray errorDialogFlags;
    private final int messageId;
    private final int loadingTextId;

    // Bits of defaultsMask select defaults: 0x10 for messageId, 0x20 for extras, 0x40 for loadingTextId.
    public LoadingCallback(Context context, SnackbarProvider fragment, ExceptionDialogHelper dialogController, OfflineSnackbarController offlineSnackbarController, int messageId, Bundle extras, int loadingTextId, int defaultsMask) {
        // Example: defaultsMask 0x40 with loadingTextId 0 yields R.string.dialog_loading_spinner,
        // while messageId and extras pass through unchanged because bits 0x10 and 0x20 are clear.
        this(
                context,
                fragment,
                dialogController,
                offlineSnackbarController,
                (defaultsMask & 0x10) != 0 ? 0 : messageId,
                (defaultsMask & 0x20) != 0 ? null : extras,
                (defaultsMask & 0x40) != 0 ? R.string.dialog_loading_spinner : loadingTextId
        );
    }

    @Override
    public void onData(Holder<T> data) {
        handleResponse((Holder) data);
    }

    public LoadingCallback(Context context, SnackbarProvider fragment, ExceptionDialogHelper dialogController, OfflineSnackbarController offlineSnackbarController, int messageId, Bundle extras, int loadingTextId) {

        super(context, fragment, dialogController, offlineSnackbarController, loadingTextId);
        this.fragment = fragment;
        this.dialogController = dialogController;
        this.offlineSnackbarController = offlineSnackbarController;
        this.messageId = messageId;
        this.extras = extras;
        this.loadingTextId = loadingTextId;

        // Capacity 3 matches the three codes onSystemError routes, and all of them start true.
        SparseBooleanArray flags = new SparseBooleanArray(3);
        flags.put(50, true);
        flags.put(1009, true);
        flags.put(904, true);
        errorDialogFlags = flags;

    }

    // The shorter forms Kotlin callers use: the missing trailing arguments take their defaults
    // (no message id, no extras, the loading spinner text).
    public LoadingCallback(Context context, SnackbarProvider fragment, ExceptionDialogHelper dialogController, OfflineSnackbarController offlineSnackbarController) {
        this(context, fragment, dialogController, offlineSnackbarController, 0, null, R.string.dialog_loading_spinner);
    }

    public LoadingCallback(Context context, SnackbarProvider fragment, ExceptionDialogHelper dialogController, OfflineSnackbarController offlineSnackbarController, int messageId) {
        this(context, fragment, dialogController, offlineSnackbarController, messageId, null, R.string.dialog_loading_spinner);
    }

    public LoadingCallback(Context context, SnackbarProvider fragment, ExceptionDialogHelper dialogController, OfflineSnackbarController offlineSnackbarController, int messageId, Bundle extras) {
        this(context, fragment, dialogController, offlineSnackbarController, messageId, extras, R.string.dialog_loading_spinner);
    }

    /** The name the ticket list uses for markErrorHandled. */
    public final void handleError(int errorCode) {
        markErrorHandled(errorCode);
    }

    /**
     * Sets the code's flag to false; for codes other than 50, 904 and 1009 the entry is stored but
     * never read.
     */
    public final void markErrorHandled(int errorCode) {

        this.errorDialogFlags.put(errorCode, false);

    }

    public void handleResponse(Holder<T> data) {

        Object value = data.value;
        // A null value is replaced by Kotlin's Unit.INSTANCE, so onDataLoaded receives Unit rather
        // than null, which suits subclasses whose T is Unit.
        if (value == null) {
            try {
                value = (Object) Unit.INSTANCE;
            } catch (Exception e) {
                this.onError(new AppException((Throwable) new IllegalStateException("No data found")));
                return;
            }
        }

        this.onDataLoaded((T) value);

    }


    public abstract void onDataLoaded(T data);


    @Override
    public void onError(AppException e) {

        this.dialogController.handleException(e, this.messageId, this.extras);

    }

    @Override
    public void showLoading() {

        // The snackbar comes from the offline controller but is displayed through the fragment's
        // own snackbar holder.
        Snackbar snackbar = this.offlineSnackbarController.showSnackbar(this.messageId, this.extras);
        this.fragment.getFragmentSnackbar().show(snackbar);

    }

    @Override
    public void onSystemError(AppServerException systemException) {

        // Each handled case returns after showing one dialog; any other code falls to the empty
        // default and is ignored.
        switch (systemException.code) {

            case 50:
                dialogController.showSystemError(systemException, errorDialogFlags.get(50));
                return;

            case 904:
                dialogController.showUpgradeRequired(errorDialogFlags.get(904));
                return;

            case 1009:
                dialogController.showSystemErrorToFront(systemException, errorDialogFlags.get(1009));
                return;

            default:

        }

    }


    public LoadingCallback(Context context, SnackbarProvider fragment, ExceptionDialogHelper dialogController, OfflineSnackbarController offlineSnackbarController, Bundle extras) {
        // Traced through the mask constructor: 64 is 0x40, so loadingTextId 0 becomes the spinner
        // text, while messageId 4048 and the given extras are kept.
        this(context, fragment, dialogController, offlineSnackbarController, 4048, extras, 0, 64);
    }

}
