/*
 * Lets an authenticated user choose a fare limit on a seek bar, store it in FareLimitPrefs and
 * send it to the server through AuthService. While no Authentication is held, onResume asks the
 * BiometricAuthController to authenticate. The password dialog's result comes back to
 * onActivityResult with request code 3004 and is validated, and only a successful validation loads
 * the FARE_LIMIT cache entry that sets up the seek bar. The chosen value is saved in onPause: the
 * preference is written at once and reset to preValue if the server call fails. Authentication and
 * preValue are kept across recreation in the saved-instance bundle.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.Unit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ChangeFareLimitPasswordActivity;
import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.base.FareLimitPrefs;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.controller.fragment.BiometricAuthController;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.favorites.AuthService;
import no.calvadex.mobile.favorites.CacheService;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.FareLimit;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.watcher.NoOpSeekBarListener;
import no.calvadex.mobile.data.callback.DialogSnackbarLoadingRequest;
import no.calvadex.mobile.data.callback.SilentLoadingCallback;
import no.calvadex.mobile.request.callback.ViewRequestCallback;
import no.calvadex.mobile.dialog.PasswordDialogFragment;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.TextUtilsKt;

public class ChangeFareLimitPasswordFragment extends FragmentControllerBase {
    private static final String PRE_VALUE = "preValue";
    public static final String TAG = ChangeFareLimitPasswordFragment.class.getName();
    /**
     * Null until a password dialog result supplies credentials, and reset to null when validation
     * fails with code 963 or a non-server, non-endpoint error. Seek bar setup and saving both
     * depend on it.
     */
    private Authentication authentication;
    private BiometricAuthController mAuthenticationController;
    private ExceptionDialogHelper mDialogController;
    /**
     * Limits from the cache (minLimit, maxLimit, interval). Stays null until setupSeekbar
     * succeeds, so changeFareLimitPassword does nothing before the seek bar has been configured.
     */
    private FareLimit mFareLimitPasswordData;
    private OfflinePageController mOfflinePageController;
    private OfflineSnackbarController mOfflineSnackbarController;
    /**
     * Limit stored before this screen changed it, which is the rollback target when the server
     * rejects the change. A value restored from the bundle in onCreateView replaces the one read
     * in onCreate. Without that, a recreated screen would read the already-overwritten preference
     * and lose the earlier value.
     */
    private int preValue;

    /**
     * Opens the hosting activity. Callers get its result through the setResult calls made in
     * onActivityResult and onEnterPasswordDialogResult.
     */
    public static Intent createActivityIntent(Context context) {
        return new Intent(context, ChangeFareLimitPasswordActivity.class);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The controllers are registered before super.onCreate, so they already exist when the
        // base class's onCreate runs.
        this.mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));
        this.mOfflinePageController = addController(new OfflinePageController(this, R.id.layout_root));
        this.mOfflineSnackbarController = addController(new OfflineSnackbarController(this));
        this.mAuthenticationController = addController(new BiometricAuthController(this));
        super.onCreate(bundle);
        // Snapshot of the current preference. It is taken before any seek bar change is written in
        // onPause.
        this.preValue = FareLimitPrefs.getFareLimitPassword(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ViewGroup inflate = (ViewGroup) layoutInflater.inflate(R.layout.change_fare_limit_password_fragment, viewGroup, false);
        // The bundle is null on first creation, so the fields keep their onCreate values. Each key
        // is read only when present, so a screen saved before authentication keeps authentication
        // null.
        if (bundle != null) {
            Authentication.Companion companion = Authentication.Companion;
            if (bundle.containsKey(Authentication.getClassName())) {
                companion = Authentication.Companion;
                this.authentication = (Authentication) bundle.getParcelable(Authentication.getClassName());
            }
            if (bundle.containsKey(PRE_VALUE)) {
                this.preValue = bundle.getInt(PRE_VALUE);
            }
        }
        return inflate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without credentials the user must authenticate first. With credentials the limits are
        // loaded directly, so returning to the screen does not ask for the password again.
        if (this.authentication == null) {
            displayAuthenticationDialog();
        } else {
            setupSeekbar();
        }
        // When the loader manager still holds loader 24, validation is issued again. If
        // authentication is null at that point, validateAuthentication shows the dialog instead.
        reconnectWithLoaders();
    }

    @Override
    public void onPause() {
        // Runs before super.onPause while getView() is still available, because the current seek
        // bar position is read from the view.
        changeFareLimitPassword(getView());
        super.onPause();
    }

    private void reconnectWithLoaders() {
        if (getLoaderManager().getLoader(24) != null) {
            validateAuthentication();
        }
    }

    private void displayAuthenticationDialog() {
        // The alert has an empty second text, so only the confirmation string is given to the
        // authentication prompt.
        this.mAuthenticationController.authenticate(new AlertInfo(getString(R.string.auth_confirm_change_fare_limit), ""));
    }

    private void setupSeekbar() {
        CacheService.CacheActions cacheActions = CacheService.instance;
        // Request code 4065 is passed to the callback. A retry confirmed with RESULT_OK in
        // onActivityResult calls setupSeekbar again.
        CacheService.CacheActions.loadCache(this, new CacheKey(CachedData.DataType.FARE_LIMIT, CacheServiceManager.FetchPolicy.NORMAL_UPDATED), new ViewRequestCallback(this.mOfflinePageController, this.mDialogController, R.string.updating, 4065, null) {
            @Override
            public final <T> void onSuccess(T t) {
                // The cache callback can arrive after the fragment has been detached or its view
                // destroyed. In that case nothing is touched.
                if (ChangeFareLimitPasswordFragment.this.isAdded() && ChangeFareLimitPasswordFragment.this.getView() != null) {
                    ChangeFareLimitPasswordFragment.this.getView().findViewById(R.id.content_grp).setVisibility(0);
                    ChangeFareLimitPasswordFragment.this.mFareLimitPasswordData = (FareLimit) t;
                    int fareLimitPassword = FareLimitPrefs.getFareLimitPassword(ChangeFareLimitPasswordFragment.this.getContext());
                    // The stored value is clamped into the server's range, for example stored 50
                    // with min 100 and max 1000 becomes 100, and stored 1500 becomes 1000.
                    if (fareLimitPassword > ChangeFareLimitPasswordFragment.this.mFareLimitPasswordData.maxLimit) {
                        fareLimitPassword = ChangeFareLimitPasswordFragment.this.mFareLimitPasswordData.maxLimit;
                    }
                    if (fareLimitPassword < ChangeFareLimitPasswordFragment.this.mFareLimitPasswordData.minLimit) {
                        fareLimitPassword = ChangeFareLimitPasswordFragment.this.mFareLimitPasswordData.minLimit;
                    }
                    ChangeFareLimitPasswordFragment.this.updateNokTxt(ChangeFareLimitPasswordFragment.this.getView(), fareLimitPassword);
                    SeekBar seekBar = (SeekBar) ChangeFareLimitPasswordFragment.this.getView().findViewById(R.id.nokSeekbar);
                    seekBar.setMax(ChangeFareLimitPasswordFragment.this.mFareLimitPasswordData.stepCount());
                    // Progress counts steps of interval above minLimit. With min 100, interval 50
                    // and value 300, progress is (300 - 100) / 50 = 4, using integer division.
                    seekBar.setProgress((fareLimitPassword - ChangeFareLimitPasswordFragment.this.mFareLimitPasswordData.minLimit) / ChangeFareLimitPasswordFragment.this.mFareLimitPasswordData.interval);
                    seekBar.setOnSeekBarChangeListener(new NoOpSeekBarListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                            // The inverse of the progress mapping: progress 4 with interval 50 and
                            // min 100 shows 4 * 50 + 100 = 300. This is the same formula
                            // changeFareLimitPassword uses when saving.
                            ChangeFareLimitPasswordFragment.this.updateNokTxt(ChangeFareLimitPasswordFragment.this.getView(), (ChangeFareLimitPasswordFragment.this.mFareLimitPasswordData.interval * i) + ChangeFareLimitPasswordFragment.this.mFareLimitPasswordData.minLimit);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the amount into the nok_format string by replacing its literal "-nok-" placeholder.
     */
    private void updateNokTxt(View view, int i) {
        ((TextView) view.findViewById(R.id.nokTxt)).setText(getString(R.string.nok_format).replace("-nok-", String.valueOf(i)));
    }

    private void validateAuthentication() {
        // Without credentials there is nothing to validate, so the user is asked to authenticate
        // instead.
        if (this.authentication == null) {
            displayAuthenticationDialog();
            return;
        }
        String string = getString(R.string.updating);
        AuthService.AuthActions authActions = AuthService.instance;
        // Request code 4064 ties this request to the retry branch in onActivityResult, which calls
        // this method again on RESULT_OK.
        AuthService.AuthActions.validateAuthentication(this.authentication, new DialogSnackbarLoadingRequest(getContext(), this, this.mDialogController, this.mOfflineSnackbarController, 4064, string) {
            @Override
            public void showLoading() {
                if (ChangeFareLimitPasswordFragment.this.isAdded()) {
                    // The password dialog, if still shown, is told that loading has started before
                    // the default loading display appears.
                    PasswordDialogFragment findInstance = PasswordDialogFragment.Companion.findInstance(ChangeFareLimitPasswordFragment.this.getParentFragmentManager());
                    if (findInstance != null) {
                        findInstance.onLoadingShown();
                    }
                    super.showLoading();
                }
            }

            @Override
            public void onError(AppException appException) {
                if (appException instanceof AppServerException) {
                    if (ChangeFareLimitPasswordFragment.this.isAdded()) {
                        AppServerException appServerException = (AppServerException) appException;
                        int i = appServerException.code;
                        PasswordDialogFragment findInstance = PasswordDialogFragment.Companion.findInstance(ChangeFareLimitPasswordFragment.this.getParentFragmentManager());
                        // Code 963 with the dialog still open clears the credentials and shows the
                        // error inside the dialog, so the user can enter the password again. In
                        // every other server-error case the authentication prompt is dismissed
                        // first.
                        if (findInstance != null && i == 963) {
                            ChangeFareLimitPasswordFragment.this.authentication = null;
                            if (ChangeFareLimitPasswordFragment.this.getErrorMessageReader() != null) {
                                ChangeFareLimitPasswordFragment.this.getErrorMessageReader().readErrorMessage(appException, true, findInstance::showError);
                            }
                        } else {
                            ChangeFareLimitPasswordFragment.this.mAuthenticationController.dismiss();
                            // Code 964 records a password block. Any other server code goes to the
                            // dialog helper's silent handling.
                            if (i != 964) {
                                ChangeFareLimitPasswordFragment.this.mDialogController.handleExceptionSilently(appException);
                            } else {
                                ChangeFareLimitPasswordFragment.this.handleWrongPasswordToManyTimes(appServerException);
                            }
                        }
                    }
                } else if (appException instanceof EndpointException) {
                    // Endpoint errors are reported for result code 4064, so the user's retry
                    // re-runs validation through onActivityResult.
                    ChangeFareLimitPasswordFragment.this.mDialogController.handleExceptionForResult(appException, 4064);
                } else {
                    // Any other failure drops the credentials, and the next onResume asks for
                    // authentication again.
                    ChangeFareLimitPasswordFragment.this.authentication = null;
                    ChangeFareLimitPasswordFragment.this.mDialogController.handleExceptionSilently(appException);
                }
            }

            @Override
            public void onLoaded(Object obj) {
                if (ChangeFareLimitPasswordFragment.this.isAdded()) {
                    ChangeFareLimitPasswordFragment.this.mAuthenticationController.dismiss();
                    // After a successful validation with biometrics enabled, the consent
                    // preference for it is switched on if it was off.
                    if (ChangeFareLimitPasswordFragment.this.authentication.biometric.isEnabled()) {
                        ConsentPrefs.ConsentPrefsHelper companion = ConsentPrefs.Companion;
                        if (!ConsentPrefs.Companion.isIaEnabled(ChangeFareLimitPasswordFragment.this.getActivity())) {
                            companion = ConsentPrefs.Companion;
                            ConsentPrefs.Companion.setIaEnabled(ChangeFareLimitPasswordFragment.this.getActivity(), true);
                        }
                    }
                    // The limits are loaded only after the server has accepted the credentials.
                    ChangeFareLimitPasswordFragment.this.setupSeekbar();
                }
            }
        });
    }

    private void handleWrongPasswordToManyTimes(AppServerException appServerException) {
        if (getErrorMessageReader() != null) {
            getErrorMessageReader().readErrorMessage(appServerException, true, alertInfo -> {
                // The unblock time comes from the exception's RetryAfter metadata and is stored
                // together with the alert text. Then the create-password dialog is shown.
                writePasswordBlockedToSharedPreferences(alertInfo, TextUtilsKt.parseMillisOrNow(appServerException.metadata.get("RetryAfter")));
                mDialogController.showCreatePasswordDialog();
            });
        }
    }

    /**
     * Writes both the text and the timestamp through PasswordPrefs.
     */
    protected void writePasswordBlockedToSharedPreferences(AlertInfo alertInfo, long j) {
        PasswordPrefs.setUnblockPaymentCardText(getActivity(), alertInfo);
        PasswordPrefs.setUnblockPaymentCardTimestamp(getActivity(), j);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String str = TAG;
        StringBuilder stringBuilder = new StringBuilder("Got activityResult requestCode ");
        stringBuilder.append(requestCode);
        stringBuilder.append("/ resultCode: ");
        stringBuilder.append(resultCode);
        Logger.logInfo(str, stringBuilder.toString());
        // Result 2007 is the reset password flow, which is passed on to the caller only on
        // RESULT_OK.
        if (requestCode != 2007) {
            // The result is passed on unchanged, whatever its code, and the screen closes.
            if (requestCode == 2008) {
                getActivity().setResult(resultCode, intent);
                getActivity().finish();
                return;
            } else if (requestCode == 3004) {
                onEnterPasswordDialogResult(resultCode, intent);
                return;
            } else if (requestCode == 3027) {
                // Cancel or -2 closes the screen, and any other result goes to the base class.
                if (resultCode != Activity.RESULT_CANCELED && resultCode != -2) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                getActivity().finish();
                return;
            } else if (requestCode != 3403) {
                switch (requestCode) {
                    // These codes are the retry codes given to the validation request (4064) and
                    // the cache load (4065). On RESULT_OK the request runs again.
                    case 4064:
                        if (resultCode == Activity.RESULT_OK) {
                            validateAuthentication();
                            return;
                        }
                        // A non-OK result for 4064 or 4065 falls out of the switch and returns
                        // without further action.
                        break;
                    case 4065:
                        if (resultCode == Activity.RESULT_OK) {
                            setupSeekbar();
                            return;
                        }
                        break;
                    default:
                        super.onActivityResult(requestCode, resultCode, intent);
                        break;
                }
                return;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                getActivity().finish();
            }
        } else if (resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    private void onEnterPasswordDialogResult(int resultCode, Intent intent) {
        // RESULT_OK carries credentials, RESULT_CANCELED cancels the whole screen, 10 starts the
        // password reset flow, and any other code is ignored.
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode != Activity.RESULT_CANCELED) {
                if (resultCode == 10) {
                    // The reset screen's result arrives as request code 2007 and is passed to the
                    // caller only on RESULT_OK.
                    startActivityForResult(NewPasswordFragment.createActivityIntent(getActivity(), NewPasswordFragment.PasswordMode.RESET_PASSWORD), 2007);
                    return;
                }
                return;
            }
            getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            // The credentials travel in the extra "p". They are validated before the limits are
            // loaded.
            this.authentication = (Authentication) intent.getParcelableExtra("p");
            validateAuthentication();
            return;
        }
        getActivity().finish();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Authentication is saved only when present, matching the containsKey check in
        // onCreateView. preValue is always saved.
        if (this.authentication != null) {
            Authentication.Companion companion = Authentication.Companion;
            bundle.putParcelable(Authentication.getClassName(), this.authentication);
        }
        bundle.putInt(PRE_VALUE, this.preValue);
    }

    private void changeFareLimitPassword(View view) {
        // Nothing is saved unless the user is authenticated, the view exists and the limits have
        // been loaded, so pausing during authentication leaves the preference unchanged.
        if (this.authentication != null && view != null && this.mFareLimitPasswordData != null) {
            // Converts progress back to an amount, for example progress 4 with interval 50 and min
            // 100 gives 300.
            int minLimit = (((SeekBar) view.findViewById(R.id.nokSeekbar)).getProgress() * this.mFareLimitPasswordData.interval) + this.mFareLimitPasswordData.minLimit;
            // The application context is captured for the error callback, which may run after this
            // fragment is paused or its activity finished.
            Context applicationContext = getActivity().getApplicationContext();
            FareLimitPrefs.setFareLimitPassword(applicationContext, minLimit);
            AuthService.AuthActions authActions = AuthService.instance;
            // The new limit is stored up front and rolled back to the previous value if the request fails.
            AuthService.AuthActions.changeFareLimit(this.authentication, new SilentLoadingCallback<Holder<Unit>>(getContext()) {
                @Override
                public void onError(AppException appException) {
                    FareLimitPrefs.setFareLimitPassword(applicationContext, ChangeFareLimitPasswordFragment.this.preValue);
                }
            }, minLimit);
        }
    }
}
