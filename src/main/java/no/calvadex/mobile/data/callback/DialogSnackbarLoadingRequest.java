/*
 * Adapts the wait-dialog request to results wrapped in a Holder and passes the unwrapped value to
 * the subclass's onLoaded. DialogLoadingRequest's onStart and onStop still show and dismiss the
 * wait dialog. Errors go to the helper's handleException with this request's message resource. A
 * missing network shows the offline snackbar on the ticket fragment instead of raising an error.
 * Server codes 50, 1009 and 904 each go to their own helper call, along with a per-code flag that
 * callers can clear first.
 */
package no.calvadex.mobile.data.callback;

import kotlin.Unit;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.TicketFragment;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Holder;

/**
 * Loads requests using a wait dialog.
 */
public abstract class DialogSnackbarLoadingRequest<T> extends DialogLoadingRequest<Holder<T>> {
	private final TicketFragment fragment;
	private final ExceptionDialogHelper dialogController;
	private final OfflineSnackbarController offlineSnackbarController;
	/**
	 * Always null, so showSnackbar and handleException receive no extra arguments.
	 */
	private final Bundle arguments = null;
	private final String loadingText;
	/**
	 * Keyed by server error code. get returns false for a code never put, but onSystemError reads
	 * only the three codes it switches on.
	 */
	private final SparseBooleanArray enabledCodes;
	private final int messageResId;

	public DialogSnackbarLoadingRequest(@NonNull Context context, @NonNull TicketFragment fragment, @NonNull ExceptionDialogHelper dialogController, @NonNull OfflineSnackbarController offlineSnackbarController) {
		this(context, fragment, dialogController, offlineSnackbarController, 4019);
	}

	public DialogSnackbarLoadingRequest(@NonNull Context context, @NonNull TicketFragment fragment, @NonNull ExceptionDialogHelper dialogController, @NonNull OfflineSnackbarController offlineSnackbarController, int messageResId) {
		this(context, fragment, dialogController, offlineSnackbarController, messageResId, context.getString(R.string.dialog_loading_spinner));
	}

	public DialogSnackbarLoadingRequest(@NonNull Context context, @NonNull TicketFragment fragment, @NonNull ExceptionDialogHelper dialogController, @NonNull OfflineSnackbarController offlineSnackbarController, int messageResId, @NonNull String loadingText) {
		super(context, dialogController, loadingText);
		this.fragment = fragment;
		this.dialogController = dialogController;
		this.offlineSnackbarController = offlineSnackbarController;
		this.messageResId = messageResId;
		this.loadingText = loadingText;
		// Flag passed along for each handled server error code
		SparseBooleanArray sparseBooleanArray = new SparseBooleanArray(3);
		sparseBooleanArray.put(50, true);
		sparseBooleanArray.put(1009, true);
		sparseBooleanArray.put(904, true);
		enabledCodes = sparseBooleanArray;
	}

	/** The ticket view's name for disableCode. */
	public final void addExpectedErrorCode(int code) {
		disableCode(code);
	}

	final public void disableCode(int code) {
		// Stores false rather than removing the entry; a code outside 50, 1009 and 904 is stored
		// but never read.
		enabledCodes.put(code, false);
	}

	@Override
	public void onError(@NonNull AppException e) {
		// Replaces the parent's default handling with this request's message resource and null
		// arguments.
		dialogController.handleException(e, messageResId, arguments);
	}

	@Override
	public final void onData(Holder<T> o) {
		Holder holder = (Holder) o;
		Object value = holder.value;
		// Use Unit.INSTANCE as the value when the holder carries none
		if (value == null) {
			// Only an exception raised while reading Unit.INSTANCE becomes an AppException, and onLoaded is
			// then skipped.
			try {
				value = Unit.INSTANCE;
			}
			catch (Exception e) {
				this.onError(new AppException((Throwable) new IllegalStateException("No data found")));
				return;
			}
		}
		// For an empty holder, onLoaded receives Unit.INSTANCE through the unchecked cast,
		// whatever T is.
		onLoaded((T) value);
	}

	public abstract void onLoaded(T data);

	@Override
	public void showLoading() {
		// Overrides LocalRequest, so a missing network shows this snackbar instead of reaching
		// onError.
		Snackbar snackbar = offlineSnackbarController.showSnackbar(messageResId, arguments);
		fragment.getFragmentSnackbar().setSnackbar(snackbar);
	}

	@Override
	public final void onSystemError(@NonNull final AppServerException systemException) {
		// A code other than 50, 1009 or 904 matches no case and is dropped with no dialog and no
		// onError. For example, after disableCode(1009) a code-1009 error still reaches
		// showSystemErrorToFront, but with false.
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
