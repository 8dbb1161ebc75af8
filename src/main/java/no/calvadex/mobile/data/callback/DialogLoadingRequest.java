/*
 * Runs a local request while a single wait dialog is shown over the helper's fragment. onStart
 * shows a dialog only when none is already found in the helper's parent fragment manager, so
 * overlapping requests share one dialog. onStop dismisses whatever dialog it finds there. Errors
 * go to the helper's default exception handling.
 */
package no.calvadex.mobile.data.callback;

import android.content.Context;

import androidx.annotation.NonNull;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.dialog.WaitDialog;

/**
 * Loads requests using a wait dialog.
 */
public abstract class DialogLoadingRequest<T> extends LocalRequest<T> {
	private final ExceptionDialogHelper dialogController;
	private final String loadingText;

	/**
	 * Private, so it is reached only through the byte-marker constructor, which gets the shared
	 * loading spinner string from here.
	 */
	private DialogLoadingRequest(Context context, ExceptionDialogHelper dialogController) {
		this(context, dialogController, context.getString(R.string.dialog_loading_spinner));
	}

	public DialogLoadingRequest(@NonNull Context context, @NonNull ExceptionDialogHelper dialogController, @NonNull String loadingText) {
		super(context);
		this.dialogController = dialogController;
		this.loadingText = loadingText;
	}

	// The byte parameter is not used
	public DialogLoadingRequest(@NonNull Context context, @NonNull ExceptionDialogHelper dialogController, byte marker) {
		this(context, dialogController);
	}

	@Override
	public void onError(@NonNull AppException e) {
		ExceptionDialogHelper.handleExceptionWithDefaults(dialogController, e, 0, 6);
	}

	@Override
	public final void onStart() {
		if (WaitDialog.Companion.find(dialogController.getParentManager()) == null) {
			WaitDialog dialog = WaitDialog.Companion.newInstance(loadingText);
			dialog.showFor(dialogController.fragment, 0);
		}
	}

	@Override
	public final void onStop() {
		WaitDialog waitDialog = WaitDialog.Companion.find(dialogController.getParentManager());
		if (waitDialog == null) return;
		// dismissAllowingStateLoss lets the dismissal go through even after the host has saved its
		// state.
		waitDialog.dismissAllowingStateLoss();
	}
}
