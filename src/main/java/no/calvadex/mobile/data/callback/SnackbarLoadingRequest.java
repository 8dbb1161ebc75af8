/*
 * Shows a loading snackbar while a local request runs. onStart asks the offline snackbar
 * controller to show it after a delay and stores the created snackbar in the provider's fragment
 * snackbar holder. onStop dismisses it through the same controller. Errors use the helper's
 * defaults, and a missing network or server error becomes onError through LocalRequest.
 */
package no.calvadex.mobile.data.callback;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.SnackbarProvider;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;

/**
 * Shows a snackbar while loading
 *
 * @param <T> type of the data that should be loaded
 */
public abstract class SnackbarLoadingRequest<T> extends LocalRequest<T> {
	/**
	 * Any SnackbarProvider will do; only getFragmentSnackbar is used.
	 */
	private final SnackbarProvider fragment;
	private final ExceptionDialogHelper dialogController;
	private final OfflineSnackbarController offlineSnackbarController;
	private final int loadingTextResId;

	public SnackbarLoadingRequest(@NonNull Context context, @NonNull SnackbarProvider fragment, @NonNull ExceptionDialogHelper dialogController, @NonNull OfflineSnackbarController offlineSnackbarController) {
		this(context, fragment, dialogController, offlineSnackbarController, R.string.dialog_loading_spinner);
	}

	public SnackbarLoadingRequest(@NonNull Context context, @NonNull SnackbarProvider fragment, @NonNull ExceptionDialogHelper dialogController, @NonNull OfflineSnackbarController offlineSnackbarController, @StringRes int loadingTextResId) {
		super(context);
		this.fragment = fragment;
		this.dialogController = dialogController;
		this.offlineSnackbarController = offlineSnackbarController;
		this.loadingTextResId = loadingTextResId;
	}

	@Override
	public void onError(@NonNull AppException e) {
		ExceptionDialogHelper.handleExceptionWithDefaults(dialogController, e, 0, 6);
	}

	@Override
	public final void onStart() {
		// showAfterDelay takes a callback instead of returning the snackbar. The lambda stores
		// whatever snackbar it is given in the provider's fragment snackbar holder.
		offlineSnackbarController.showAfterDelay(loadingTextResId, snackbar -> fragment.getFragmentSnackbar().setSnackbar(snackbar));
	}

	@Override
	public final void onStop() {
		offlineSnackbarController.dismissSnackbar();
	}
}
