/*
 * Implements RequestCallback by toggling the in-progress state of an optional OfflineAware view.
 * showProgress sets the state, and a result, an error or a server exception each clear it before
 * acting. Results are unwrapped and passed to the subclass's onSuccess. Errors and offline notices
 * use the message resource and arguments fixed at construction. hideProgress and onCleared do
 * nothing, so only those outcome calls clear the in-progress state.
 */
package no.calvadex.mobile.request.callback;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.view.module.OfflineAware;

/**
 * Callback that can display a progress bar and show the result
 */
public abstract class AbstractRequestCallback implements RequestCallback {
	private final ExceptionDialogHelper dialogController;
	private final SnackbarController snackbarHolder;
	/**
	 * May be null; every use checks it first, and with null no progress is shown.
	 */
	private final OfflineAware progressView;
	private final Bundle arguments;
	private final int messageResId;
	private final OfflineSnackbarController offlineSnackbarController;

	public AbstractRequestCallback(OfflineSnackbarController offlineSnackbarController, ExceptionDialogHelper dialogController, SnackbarController snackbarHolder, OfflineAware progressView, int messageResId, Bundle arguments) {
		this.offlineSnackbarController = offlineSnackbarController;
		this.dialogController = dialogController;
		this.snackbarHolder = snackbarHolder;
		this.progressView = progressView;
		this.messageResId = messageResId;
		this.arguments = arguments;
	}

	@Override
	public final void showProgress() {
		if (progressView != null) {
			progressView.setInProgress(true);
		}
	}

	@Override
	public final void hideProgress() {
		// Not used
	}

	@Override
	public final <T> void onResult(Holder<T> data) {
		if (progressView != null) {
			progressView.setInProgress(false);
		}
		// data must not be null; only its value, which may itself be null, reaches onSuccess.
		onSuccess(data.value);
	}

	@Override
	public final void onCleared() {
		// Not used
	}

	@Override
	public final void showOfflineSnackbar() {
		// snackbarHolder is used without a null check, so callers must pass one whenever the
		// offline snackbar can be shown.
		Snackbar snackbar = offlineSnackbarController.showSnackbar(messageResId, arguments);
		snackbarHolder.setSnackbar(snackbar);
	}

	public abstract <T> void onSuccess(T value);

	@Override
	public void onError(final AppException e) {
		if (progressView != null) {
			progressView.setInProgress(false);
		}
		dialogController.handleException(e, messageResId, arguments);
	}

	@Override
	public final void onSystemException(@NonNull AppServerException systemException) {
		if (progressView != null) {
			progressView.setInProgress(false);
		}
		// There are no flags here: codes 50 and 904 always pass false and 1009 passes true. Any
		// other code only clears the progress state.
		switch (systemException.code) {
			case 50:
				dialogController.showSystemError(systemException, false);
				break;
			case 1009:
				dialogController.showSystemErrorToFront(systemException, true);
				break;
			case 904:
				dialogController.showUpgradeRequired(false);
				break;
		}
	}
}
