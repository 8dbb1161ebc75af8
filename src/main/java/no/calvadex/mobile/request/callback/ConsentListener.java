package no.calvadex.mobile.request.callback;

import androidx.annotation.NonNull;

import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Holder;

/**
 * Quiet callback for a background profile/consent request: no progress or offline UI; the result
 * goes to handleResponse and every error, system errors included, to onError.
 */
public abstract class ConsentListener implements RequestCallback {

	public abstract <T> void handleResponse(Holder<T> holder);

	@Override
	public final <T> void onResult(Holder<T> holder) {
		handleResponse(holder);
	}

	@Override
	public void onSystemException(@NonNull AppServerException systemException) {
		onError(systemException);
	}

	@Override
	public void showProgress() {
	}

	@Override
	public void hideProgress() {
	}

	@Override
	public void onCleared() {
	}

	@Override
	public void showOfflineSnackbar() {
	}
}
