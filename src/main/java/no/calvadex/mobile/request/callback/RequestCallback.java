/*
 * Callback contract for requests. It covers progress start and end, a Holder result, clearing, an
 * offline notice, and two error paths: one for general AppExceptions and one for server exceptions
 * that carry a code.
 */
package no.calvadex.mobile.request.callback;

import androidx.annotation.NonNull;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Holder;

public interface RequestCallback {
	void showProgress();

	<T> void onResult(Holder<T> holder);

	void onCleared();

	void showOfflineSnackbar();

	void onError(AppException e);

	void onSystemException(@NonNull AppServerException systemException);

	void hideProgress();
}
