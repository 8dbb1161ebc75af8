/*
 * Drives a local request through a DialogCallbacks progress controller and passes the unwrapped
 * Holder value to the subclass's onLoaded. ProgressLoadingRequest shows and dismisses progress.
 * Errors and missing-network notices go to the same controller, tagged with this request's
 * requestCode and arguments. Server codes 50, 1009 and 904 go to the exception helper with
 * per-code flags that disableCode can clear.
 */
package no.calvadex.mobile.data.callback;

import kotlin.Unit;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.DialogCallbacks;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Holder;

public abstract class FragmentLoadingRequest<T> extends ProgressLoadingRequest<Holder<T>> {
	private final Fragment fragment;
	private final ExceptionDialogHelper dialogController;
	private final int requestCode;
	private final Bundle arguments;
	private final int loadingTextResId;
	private final SparseBooleanArray enabledCodes;

	public FragmentLoadingRequest(@NonNull Context context, @NonNull Fragment fragment, @NonNull ExceptionDialogHelper dialogController, @NonNull DialogCallbacks progressController, int requestCode) {
		// Chains to the full constructor with null arguments and the default loading spinner text.
		this(context, fragment, dialogController, progressController, requestCode, null);
	}

	public FragmentLoadingRequest(@NonNull Context context, @NonNull Fragment fragment, @NonNull ExceptionDialogHelper dialogController, @NonNull DialogCallbacks progressController, int requestCode, Bundle arguments) {
		this(context, fragment, dialogController, progressController, requestCode, arguments, R.string.dialog_loading_spinner);
	}

	public FragmentLoadingRequest(@NonNull Context context, @NonNull Fragment fragment, @NonNull ExceptionDialogHelper dialogController, @NonNull DialogCallbacks progressController, int requestCode, Bundle arguments, @StringRes int loadingTextResId) {
		// The loading text resource also goes up to ProgressLoadingRequest, which passes it to
		// onProgress in onStart.
		super(context, progressController, loadingTextResId);
		this.fragment = fragment;
		this.dialogController = dialogController;
		this.requestCode = requestCode;
		this.arguments = arguments;
		this.loadingTextResId = loadingTextResId;
		// Flag passed along for each handled server error code
		SparseBooleanArray sparseBooleanArray = new SparseBooleanArray(3);
		sparseBooleanArray.put(50, true);
		sparseBooleanArray.put(1009, true);
		sparseBooleanArray.put(904, true);
		enabledCodes = sparseBooleanArray;
	}

	/**
	 * Stores false for the code. onSystemError passes that flag to the matching helper call, so
	 * call this before a server error can arrive.
	 */
	final public void disableCode(int code) {
		enabledCodes.put(code, false);
	}

	@Override
	public void onError(@NonNull AppException e) {
		// ProgressLoadingRequest reports with request code 0 and null arguments; this passes the
		// request's own code and arguments instead.
		getProgressController().onError(e, requestCode, arguments);
	}

	@Override
	public final void onData(Holder<T> o) {
		Holder holder = (Holder) o;
		Object value = holder.value;
		// Use Unit.INSTANCE as the value when the holder carries none
		if (value == null) {
			try {
				// Only an exception raised while reading Unit.INSTANCE becomes an AppException, and onLoaded
				// is then skipped.
				value = Unit.INSTANCE;
			} catch (Exception e) {
				this.onError(new AppException((Throwable) new IllegalStateException("No data found")));
				return;
			}
		}
		// An empty holder gives onLoaded Unit.INSTANCE through the unchecked cast.
		onLoaded((T) value);
	}

	public abstract void onLoaded(T data);

	@Override
	public void showLoading() {
		// A missing network becomes onResult on the controller rather than the error LocalRequest
		// would raise.
		getProgressController().onResult(requestCode, arguments);
	}

	@Override
	public void onSystemError(@NonNull final AppServerException systemException) {
		// Other codes match no case and are ignored. The method is not final here, so subclasses
		// may extend this mapping.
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
