/*
 * Implements RequestCallback with a delayed snackbar: showProgress asks the offline snackbar
 * controller to show one after a delay, and hideProgress dismisses it. Results are unwrapped for
 * onSuccess. Errors and the offline snackbar use the message resource and arguments given at
 * construction. Server codes 50, 1009 and 904 go to the helper with per-code flags. enabledCodes
 * is public, so callers can change a flag before a server error arrives.
 */
package no.calvadex.mobile.request.callback;

import android.os.Bundle;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.loader.Callback;

public abstract class FragmentRequestCallback implements RequestCallback {
	private final ExceptionDialogHelper dialogController;
	private final SnackbarController snackbarHolder;
	private final Bundle arguments;
	private final int requestCode;
	private final int messageResId;
	public SparseBooleanArray enabledCodes;
	private final OfflineSnackbarController offlineSnackbarController;

	public FragmentRequestCallback(OfflineSnackbarController offlineSnackbarController, ExceptionDialogHelper dialogController, SnackbarController snackbarHolder, int requestCode, int messageResId, Bundle arguments) {
		this.offlineSnackbarController = offlineSnackbarController;
		this.dialogController = dialogController;
		this.snackbarHolder = snackbarHolder;
		this.requestCode = requestCode;
		this.messageResId = messageResId;
		this.arguments = arguments;
		// Flag passed along for each handled server error code
		enabledCodes = new SparseBooleanArray(3);
		enabledCodes.put(50, true);
		enabledCodes.put(1009, true);
		enabledCodes.put(904, true);
	}

	@Override
	public void showProgress() {
		// A requestCode of 0 shows no progress snackbar. Any other value goes to showAfterDelay as
		// its first argument, the slot SnackbarLoadingRequest fills with its loading text
		// resource.
		if (requestCode != 0) {
			// With no snackbarHolder, a null callback is passed and the snackbar is not stored.
			Callback<Snackbar> callback = snackbarHolder != null ? snackbarHolder::setSnackbar : null;
			offlineSnackbarController.showAfterDelay(requestCode, callback);
		}
	}

	@Override
	public final <T> void onResult(Holder<T> data) {
		onSuccess(data.value);
	}

	public abstract <T> void onSuccess(T data);

	@Override
	public void onCleared() {
		// Not used
	}

	@Override
	public final void showOfflineSnackbar() {
		if (snackbarHolder != null) {
			Snackbar snackbar = offlineSnackbarController.showSnackbar(messageResId, arguments);
			snackbarHolder.setSnackbar(snackbar);
		}
	}

	@Override
	public void onError(final AppException e) {
		dialogController.handleException(e, messageResId, arguments);
	}

	@Override
	public void hideProgress() {
		// Dismisses through the controller even when showProgress skipped the snackbar because
		// requestCode was 0.
		offlineSnackbarController.dismissSnackbar();
	}

	@Override
	public final void onSystemException(@NonNull AppServerException systemException) {
		switch (systemException.code) {
			case 50:
				dialogController.showSystemError(systemException, enabledCodes.get(50));
				break;
			case 1009:
				dialogController.showSystemErrorToFront(systemException, enabledCodes.get(1009));
				break;
			case 904:
				dialogController.showUpgradeRequired(enabledCodes.get(904));
				break;
		}
	}
}
