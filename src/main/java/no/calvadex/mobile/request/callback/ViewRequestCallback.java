/*
 * Implements RequestCallback by hiding a content view while loading and reporting progress to a
 * DialogCallbacks controller. showProgress sends progressId to onProgress and hides the view. A
 * result, an error or a server exception each show the view again, and hideProgress calls
 * onDismiss. Missing-network notices and errors go to the controller under resultCode with null
 * arguments. Server codes 50, 1009 and 904 go to the exception helper.
 */
package no.calvadex.mobile.request.callback;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.annotation.NonNull;

import no.calvadex.mobile.controller.fragment.DialogCallbacks;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Holder;

/**
 * Callback that can hide and show a view
 */
public abstract class ViewRequestCallback implements RequestCallback {
	private final ExceptionDialogHelper dialogController;
	private final Bundle arguments;
	private final int resultCode;
	private final int progressId;
	private final View view;
	private final DialogCallbacks dialogCallbacks;
	/**
	 * Never changed after construction, so all three flags stay true.
	 */
	private SparseBooleanArray enabledCodes;

	public ViewRequestCallback(DialogCallbacks dialogCallbacks, ExceptionDialogHelper dialogController, int progressId, int resultCode, View view) {
		this.dialogCallbacks = dialogCallbacks;
		this.dialogController = dialogController;
		this.resultCode = resultCode;
		arguments = null;
		this.progressId = progressId;
		this.view = view;
		// Flag passed along for each handled server error code
		enabledCodes = new SparseBooleanArray(3);
		enabledCodes.put(50, true);
		enabledCodes.put(1009, true);
		enabledCodes.put(904, true);
	}

	@Override
	public void showProgress() {
		dialogCallbacks.onProgress(progressId);
		setVisible(false);
	}

	@Override
	public final <T> void onResult(Holder<T> data) {
		setVisible(true);
		onSuccess(data.value);
	}

	@Override
	public final void showOfflineSnackbar() {
		// A missing network is reported as onResult on the controller, not as an error.
		dialogCallbacks.onResult(resultCode, arguments);
	}

	@Override
	public void onError(final AppException e) {
		setVisible(true);
		dialogCallbacks.onError(e, resultCode, arguments);
	}

	@Override
	public final void onSystemException(@NonNull AppServerException systemException) {
		setVisible(true);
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

	@Override
	public final void onCleared() {
		// Not used
	}

	protected final void setVisible(boolean visible) {
		if (view != null) {
			// GONE rather than INVISIBLE, so the hidden view also gives up its layout space. A
			// null view makes this a no-op.
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public final void hideProgress() {
		dialogCallbacks.onDismiss();
	}

	public abstract <T> void onSuccess(T value);

	/** An error the subclass has dealt with itself: the view is shown again and dialogCallbacks is not told. */
	protected final void markErrorHandled(boolean handled) {
		// Passing true shows the view and passing false hides it with GONE; nothing else happens.
		setVisible(handled);
	}
}
