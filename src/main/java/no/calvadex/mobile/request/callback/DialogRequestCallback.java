/*
 * Implements RequestCallback with a wait dialog. showProgress creates one only if none is already
 * found in the given fragment manager, and hideProgress dismisses the one found there. The loaded
 * value is not passed on; onSuccess is simply called once a result arrives. Errors and the offline
 * snackbar use message resource 4062 with null arguments. Server codes 50, 1009 and 904 go to the
 * helper with flags that stay true, since nothing here clears them.
 */
package no.calvadex.mobile.request.callback;

import android.os.Bundle;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.dialog.WaitDialog;

/**
 * Callback that shows a wait dialog while loading
 */
public abstract class DialogRequestCallback implements RequestCallback {
	private final ExceptionDialogHelper dialogController;
	private final FragmentManager fragmentManager;
	private final SnackbarController snackbarHolder;
	/**
	 * Passed to WaitDialog.Companion.newInstance in the same place where DialogLoadingRequest
	 * passes its loadingText.
	 */
	private final String tag;
	private SparseBooleanArray enabledCodes;
	private final int messageResId = 4062;
	private final OfflineSnackbarController offlineSnackbarController;
	private final Bundle arguments = null;

	public DialogRequestCallback(OfflineSnackbarController offlineSnackbarController, ExceptionDialogHelper dialogController, FragmentManager fragmentManager, SnackbarController snackbarHolder, String tag) {
		this.offlineSnackbarController = offlineSnackbarController;
		this.dialogController = dialogController;
		this.fragmentManager = fragmentManager;
		this.snackbarHolder = snackbarHolder;
		this.tag = tag;
		// Flag passed along for each handled server error code
		enabledCodes = new SparseBooleanArray(3);
		enabledCodes.put(50, true);
		enabledCodes.put(1009, true);
		enabledCodes.put(904, true);
	}

	@Override
	public final void showProgress() {
		if (WaitDialog.Companion.find(fragmentManager) == null) {
			// The dialog is looked up in fragmentManager but shown for the helper's fragment. It
			// must end up in fragmentManager for both the duplicate check and hideProgress to find
			// it.
			WaitDialog.Companion.newInstance(tag).showFor(dialogController.fragment, 0);
		}
	}

	@Override
	public final <T> void onResult(Holder<T> data) {
		// The holder is ignored, so the loaded value never reaches subclasses.
		onSuccess();
	}

	public abstract <T> void onSuccess();

	@Override
	public final void onCleared() {
		// Not used
	}

	@Override
	public final void showOfflineSnackbar() {
		// With a null holder the snackbar is not shown at all.
		if (snackbarHolder != null) {
			Snackbar snackbar = offlineSnackbarController.showSnackbar(messageResId, arguments);
			snackbarHolder.setSnackbar(snackbar);
		}
	}

	@Override
	public final void onError(final AppException e) {
		dialogController.handleException(e, messageResId, arguments);
	}

	@Override
	public final void hideProgress() {
		WaitDialog waitDialog = WaitDialog.Companion.find(fragmentManager);
		if (waitDialog == null) return;
		// dismissAllowingStateLoss avoids failing when the host has already saved its state.
		waitDialog.dismissAllowingStateLoss();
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
