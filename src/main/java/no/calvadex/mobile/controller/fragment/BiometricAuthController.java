/*
 * Asks the user to confirm identity with the platform biometric prompt, falls back to a password
 * dialog, and reports the outcome to the owning fragment through onActivityResult with request
 * code 3004. authenticate stores the request in pendingMessage and chooses biometrics only when
 * the consent setting is enabled and BiometricSupport finds usable hardware. Biometric errors
 * reroute to the password dialog, while success or user cancellation go through finishWithResult.
 * pendingMessage is the shared state: it is saved in onSaveInstanceState, restored and replayed in
 * onViewCreated, and cleared by finishWithResult and dismiss so a finished request is not
 * replayed.
 */
package no.calvadex.mobile.controller.fragment;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

import no.akt.aktbillett.R;
import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.BioAuth;
import no.calvadex.mobile.dialog.PasswordDialogFragment;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.Logger;

public final class BiometricAuthController extends BaseFragmentController {
	public static final BiometricSupport companion = new BiometricSupport((byte) 0);
	private static final String tag = BiometricAuthController.class.getName();
	/**
	 * The request still waiting for an answer; null means nothing is pending.
	 */
	private AlertInfo pendingMessage;

	public BiometricAuthController(Fragment fragment) {
		super(fragment);
	}

	public static final void showFallback(BiometricAuthController controller, AlertInfo info) {
		controller.showPasswordDialog(info);
	}

	public static final String getTag() {
		return tag;
	}

	public final void authenticate(final AlertInfo titleAndMessage) {
		// Stored before the guards, so even an early return leaves the request to be saved and
		// replayed when the view is recreated.
		pendingMessage = titleAndMessage;
		final Context context = fragment.getContext();
		if (context == null) {
			return;
		}
		// Returning while a password dialog is open stops a second dialog or a prompt from
		// stacking on top of it.
		if (PasswordDialogFragment.Companion.findInstance(getParentManager()) != null) {
			return;
		}
		if (ConsentPrefs.Companion.isIaEnabled(context) && BiometricSupport.isAvailable(context)) {
			authenticateWithBiometric();
		} else {
			showPasswordDialog(titleAndMessage);
		}
	}

	private final void authenticateWithBiometric() {
		final Context context = fragment.getContext();
		if (context == null) {
			return;
		}
		final FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}
		final AlertInfo alertInfo = pendingMessage;
		if (alertInfo == null) {
			return;
		}
		// Prompt callbacks run on the main thread.
		Executor service = ContextCompat.getMainExecutor(activity);
		final BiometricPrompt biometricPrompt = new BiometricPrompt(activity, service,
				new BiometricPrompt.AuthenticationCallback() {
			@Override
			public final void onAuthenticationError(int errorCode, CharSequence errString) {
				Logger.logDebug(BiometricAuthController.getTag(), "Auth error (" + errorCode
						+ "): " + errString);
				// Codes are androidx BiometricPrompt errors: 10 (user cancel) ends as not
				// authenticated; 13 (the Use password button) opens the dialog with the original
				// message; 5 (canceled) and 12 (no hardware) also keep the original message; any
				// other code, e.g. 7 with errString "Too many attempts", becomes the
				// failed-authentication string plus ": Too many attempts".
				if (errorCode != 10) {
					if (errorCode == 13) {
						BiometricAuthController.showFallback(BiometricAuthController.this, alertInfo);
						return;
					}
					CharSequence chars;
					if (errorCode == 5 || errorCode == 12) {
						chars = alertInfo.message;
					} else {
						chars = context.getString(R.string.biometric_authentication_failed) + ": " + errString;
					}
					BiometricAuthController.showFallback(BiometricAuthController.this, new AlertInfo(alertInfo.title, chars));
				} else {
					BiometricAuthController.finishWithResult(BiometricAuthController.this, false);
				}
			}

			@Override
			public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				BiometricAuthController.finishWithResult(BiometricAuthController.this, true);
			}

			@Override
			public final void onAuthenticationFailed() {
				// A single unrecognised attempt; the prompt stays open for another try, so no
				// result is sent.
				Logger.logInfo(BiometricAuthController.getTag(), "Authentication failed");
			}
		});
		final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setTitle(alertInfo.title)
				.setNegativeButtonText(context.getString(R.string.use_password))
				.build();
		try {
			biometricPrompt.authenticate(promptInfo);
		} catch (IllegalStateException e) {
			// prompt could not be shown; ignored
		}
	}

	/**
	 * The dialog uses its own title string and only the message of the given info, and is shown
	 * for the fragment with 3004, the same request code finishWithResult reports under.
	 */
	private final void showPasswordDialog(final AlertInfo titleAndMessage) {
		final Context context = fragment.getContext();
		if (context == null) {
			return;
		}
		if (PasswordDialogFragment.Companion.findInstance(getParentManager()) != null) {
			return;
		}
		PasswordDialogFragment.Companion.newInstance(new AlertInfo(
				context.getString(R.string.dialog_enter_password_title),
				titleAndMessage.message), true).showFor(fragment, 3004);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Clearing first means a fresh view with no saved state starts with no pending request;
		// with saved state the stored request is restored and authentication restarts.
		pendingMessage = null;
		if (savedInstanceState != null) {
			Bundle bundle = savedInstanceState.getBundle("TextAndMessage");
			pendingMessage = bundle == null ? null : new AlertInfo(bundle);
		}
		AlertInfo alertInfo = pendingMessage;
		if (alertInfo == null) {
			return;
		}
		authenticate(alertInfo);
	}

	public final void dismiss() {
		PasswordDialogFragment instance = PasswordDialogFragment.Companion.findInstance(getParentManager());
		if (instance != null) {
			instance.dismissAllowingStateLoss();
		}
		pendingMessage = null;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AlertInfo alertInfo = pendingMessage;
		if (alertInfo == null) {
			return;
		}
		if (outState == null) {
			return;
		}
		outState.putBundle("TextAndMessage", alertInfo.toBundle());
	}

	public static final void finishWithResult(BiometricAuthController controller, boolean authenticated) {
		// Cleared before reporting so a delivered result is not replayed after recreation. Success
		// sends RESULT_OK (-1) with an Authentication extra under key p; otherwise RESULT_CANCELED
		// (0) with an empty intent.
		controller.pendingMessage = null;
		if (authenticated) {
			Intent intent = new Intent();
			intent.putExtra("p", (Parcelable) new Authentication("", new BioAuth(false, true, 1)));
			controller.fragment.onActivityResult(3004, -1, intent);
		} else {
			controller.fragment.onActivityResult(3004, 0, new Intent());
		}
	}

	public static final class BiometricSupport {
		private BiometricSupport() {
		}

		private static BiometricManager getBiometricManager(Context context) {
			return context.getSystemService(BiometricManager.class);
		}

		/**
		 * Below API 29 the fingerprint service is checked: permission granted, hardware present
		 * and at least one fingerprint enrolled. From API 29 USE_BIOMETRIC must be granted and
		 * canAuthenticate must return 0, BIOMETRIC_SUCCESS.
		 */
		public static boolean isAvailable(Context context) {
			if (Build.VERSION.SDK_INT < 29) {
				if (context.checkSelfPermission("android.permission.USE_FINGERPRINT") == 0) {
					FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
					return fingerprintManager != null
							&& fingerprintManager.isHardwareDetected()
							&& fingerprintManager.hasEnrolledFingerprints();
				}
				return false;
			}
			if (context.checkSelfPermission("android.permission.USE_BIOMETRIC") == 0) {
				BiometricManager biometricManager = getBiometricManager(context);
				return biometricManager != null && biometricManager.canAuthenticate() == 0;
			}
			return false;
		}

		public BiometricSupport(byte marker) {
			this();
		}
	}
}
