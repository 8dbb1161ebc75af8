/*
 * Reports a local request's life cycle to a DialogCallbacks controller. onStart sends the loading
 * text resource to onProgress, onStop calls onDismiss, and errors go to onError with request code
 * 0 and no arguments. onStop is final, so every subclass ends by dismissing through the same
 * controller.
 */
package no.calvadex.mobile.data.callback;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.DialogCallbacks;
import no.calvadex.mobile.error.AppException;

public abstract class ProgressLoadingRequest<T> extends LocalRequest<T> {
	private final DialogCallbacks progressController;
	private final int loadingTextResId;

	public ProgressLoadingRequest(@NonNull Context context, @NonNull DialogCallbacks progressController) {
		this(context, progressController, R.string.dialog_loading_spinner);
	}

	public ProgressLoadingRequest(@NonNull Context context, @NonNull DialogCallbacks progressController, @StringRes int loadingTextResId) {
		super(context);
		this.progressController = progressController;
		this.loadingTextResId = loadingTextResId;
	}

	/**
	 * Protected so that subclasses such as FragmentLoadingRequest can send their own calls through
	 * the same controller.
	 */
	protected final DialogCallbacks getProgressController() {
		return progressController;
	}

	@Override
	public void onError(@NonNull AppException e) {
		getProgressController().onError(e, 0, null);
	}

	@Override
	public void onStart() {
		getProgressController().onProgress(loadingTextResId);
	}

	@Override
	public final void onStop() {
		getProgressController().onDismiss();
	}
}
