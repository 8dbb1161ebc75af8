/*
 * Drives the security section of a ticket screen: a password-change row, a fare-limit-password row
 * and a biometric-login switch row, all shown only once a password has been saved. Row clicks
 * start activities or dialogs for a result, and onActivityResult routes each returning request
 * code into the host fragment, a row refresh, a new password prompt or enableBioAuth. The
 * Authentication taken from a confirmed password dialog is kept in a field, written to the
 * saved-instance bundle and restored in onCreate. enableBioAuth consumes that Authentication,
 * saves it through AuthService.saveFingerprintPin and reacts to the server's answer. onResume
 * re-renders the group and calls enableBioAuth again while loader 32 exists.
 */
package no.calvadex.mobile.controller.fragment.payment;

import android.app.Activity;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.BaseActivity;
import no.calvadex.mobile.activity.ChangePasswordActivity;
import no.calvadex.mobile.activity.fragment.ChangeFareLimitPasswordFragment;
import no.calvadex.mobile.activity.fragment.ChangePasswordFragment;
import no.calvadex.mobile.activity.fragment.NewPasswordFragment;
import no.calvadex.mobile.activity.fragment.TicketFragment;
import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.base.FareLimitPrefs;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.controller.fragment.BaseFragmentController;
import no.calvadex.mobile.controller.fragment.BiometricAuthController;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OnlineRowController;
import no.calvadex.mobile.data.callback.AbstractCallback;
import no.calvadex.mobile.loader.Callback;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.favorites.AuthService;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.BioAuth;
import no.calvadex.mobile.model.ViewModuleTracker;
import no.calvadex.mobile.dialog.ConfirmDialog;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.PasswordDialogFragment;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.PriceFormatter;
import no.calvadex.mobile.i.datetime.FragmentUtilsKt;
import no.calvadex.mobile.view.ClearableEditText;
import no.calvadex.mobile.view.module.ClickableRow;

/**
 * Takes the host fragment through the base class and keeps four collaborators plus one pending
 * Authentication as its only state.
 */
public class SecurityController extends BaseFragmentController {
    private static final String TAG = SecurityController.class.getName();
    /**
     * Credentials from the last confirmed password prompt, or null when none is pending; set on an
     * OK 3034 result or in onCreate, replaced in enableBioAuth, and cleared on server codes 963
     * (after prefilling), 964 and 1009.
     */
    private Authentication authentication;
    /**
     * Used only to turn a 963 server error into dialog text through loadMessage.
     */
    private ErrorMessageController passwordVerifier;
    private ExceptionDialogHelper errorController;
    /**
     * Used only in showLoading, to queue the biometric row under request code 4002.
     */
    private OnlineRowController navigator;
    /**
     * reset() is called at the start of every row click.
     */
    private ViewModuleTracker actionListener;

    /**
     * The first argument goes to the superclass; the others are stored exactly as given.
     */
    public SecurityController(TicketFragment onlineController, ErrorMessageController passwordVerifier, ExceptionDialogHelper errorController, OnlineRowController navigator, ViewModuleTracker actionListener) {
        super(onlineController);
        this.passwordVerifier = passwordVerifier;
        this.errorController = errorController;
        this.navigator = navigator;
        this.actionListener = actionListener;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pending Authentication is restored only when the bundle holds it under the
        // class-name key written by onSaveInstanceState; otherwise the field keeps its null
        // default.
        if (savedInstanceState != null) {
            Authentication.Companion companion = Authentication.Companion;
            if (savedInstanceState.containsKey(Authentication.getClassName())) {
                Authentication.Companion companion2 = Authentication.Companion;
                this.authentication = (Authentication) savedInstanceState.getParcelable(Authentication.getClassName());
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no Authentication is pending, so after recreation onCreate's
        // containsKey check fails and the field stays null.
        if (this.authentication != null) {
            Authentication.Companion companion = Authentication.Companion;
            outState.putParcelable(Authentication.getClassName(), this.authentication);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.change_password_pnl).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SecurityController.this.actionListener.reset();
                // While the payment card is blocked, a confirm dialog offering to create a
                // password replaces the change screen; code 3027 is not handled below, so if its
                // answer comes back through onActivityResult it falls through to
                // super.onActivityResult.
                if (PasswordPrefs.isPaymentCardBlocked(SecurityController.this.fragment.getActivity())) {
                    DialogText dialogText = new DialogText(PasswordPrefs.getUnblockPaymentCardText(SecurityController.this.fragment.getActivity()));
                    dialogText.positiveText = SecurityController.this.getString(R.string.create_password);
                    dialogText.negativeText = SecurityController.this.getString(R.string.close);
                    ConfirmDialog.newInstance(dialogText).showFor(SecurityController.this.fragment, 3027);
                    return;
                }
                Context context = v.getContext();
                ChangePasswordFragment.Companion companion = ChangePasswordFragment.Companion;
                Intrinsics.checkNotNullExpressionValue(context, "context");
                Intent i = new Intent(context, ChangePasswordActivity.class);
                // Returns as request code 6; only an OK result carrying extra "p" is passed on to
                // the fragment.
                SecurityController.this.startActivityForResult(i, 6);
            }
        });
        view.findViewById(R.id.change_fare_limit_pnl).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SecurityController.this.actionListener.reset();
                // Same blocked-card check and dialog as the password row, so both rows behave
                // alike while the card is blocked.
                if (PasswordPrefs.isPaymentCardBlocked(SecurityController.this.fragment.getActivity())) {
                    DialogText dialogText = new DialogText(PasswordPrefs.getUnblockPaymentCardText(SecurityController.this.fragment.getActivity()));
                    dialogText.positiveText = SecurityController.this.getString(R.string.create_password);
                    dialogText.negativeText = SecurityController.this.getString(R.string.close);
                    ConfirmDialog.newInstance(dialogText).showFor(SecurityController.this.fragment, 3027);
                    return;
                }
                Intent i = ChangeFareLimitPasswordFragment.createActivityIntent(v.getContext());
                // Request code 7 takes the same forwarding path as code 6 in onActivityResult.
                SecurityController.this.startActivityForResult(i, 7);
            }
        });
        view.findViewById(R.id.enable_bio_auth_pnl).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SecurityController.this.actionListener.reset();
                BiometricAuthController.BiometricSupport biometricSupport = BiometricAuthController.companion;
                // When biometrics are unavailable the click does nothing; updateBioAuthRow also
                // hides the row in that case.
                if (BiometricAuthController.BiometricSupport.isAvailable(SecurityController.this.getContext())) {
                    ConsentPrefs.ConsentPrefsHelper consentPrefs = ConsentPrefs.Companion;
                    if (ConsentPrefs.ConsentPrefsHelper.isIaEnabled(SecurityController.this.fragment.getActivity())) {
                        // Biometric login is on: switch it off
                        ClickableRow row = (ClickableRow) SecurityController.this.fragment.getView().findViewById(R.id.enable_bio_auth_pnl);
                        ConsentPrefs.ConsentPrefsHelper consentPrefs2 = ConsentPrefs.Companion;
                        // Turning the switch off is done locally: both the Ia and Ac flags are
                        // cleared and the row updated, without going through enableBioAuth.
                        ConsentPrefs.ConsentPrefsHelper.setIaEnabled(SecurityController.this.fragment.getActivity(), false);
                        row.setSwitch(Boolean.FALSE);
                        ConsentPrefs.ConsentPrefsHelper consentPrefs3 = ConsentPrefs.Companion;
                        ConsentPrefs.ConsentPrefsHelper.setAcEnabled(false, SecurityController.this.fragment.getActivity());
                        return;
                    }
                    // Turning it on needs the password first: the dialog answers under 3034, whose
                    // OK branch stores the Authentication and calls enableBioAuth.
                    SecurityController.this.createPasswordDialog();
                }
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        // Results from the password change (6), fare-limit change (7) and reset-password (2007)
        // screens reach the fragment as 4034 only when OK and carrying extra "p"; any other result
        // from them is dropped.
        if (requestCode == 6 || requestCode == 7 || requestCode == 2007) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras().containsKey("p")) {
                this.fragment.onActivityResult(4034, resultCode, data);
            }
        } else if (requestCode == 4002) {
            enableBioAuth();
        } else if (requestCode != 4013 && requestCode != 4016) {
            // Codes other than 3033 and 3034 end in super.onActivityResult, e.g. 3027 from the
            // blocked-card dialog.
            if (requestCode != 3033) {
                if (requestCode == 3034) {
                    if (resultCode == Activity.RESULT_OK) {
                        // When the fragment is not ready the OK result is ignored and the pending
                        // Authentication is left unchanged.
                        if (FragmentUtilsKt.isReady(this.fragment)) {
                            PasswordDialogFragment.Companion companion = PasswordDialogFragment.Companion;
                            // Any password dialog still shown is dismissed before the credentials
                            // are used.
                            PasswordDialogFragment pwFrag = PasswordDialogFragment.Companion.findInstance(getParentManager());
                            if (pwFrag != null) {
                                pwFrag.dismiss();
                            }
                            // The confirmed credentials arrive as extra "p" and become the pending
                            // Authentication that enableBioAuth consumes.
                            this.authentication = (Authentication) data.getParcelableExtra("p");
                            enableBioAuth();
                            return;
                        }
                        return;
                    } else if (resultCode == 10) {
                        // Result code 10 opens the new-password screen in RESET_PASSWORD mode; its
                        // answer returns as 2007 and joins the forwarding path at the top.
                        startActivityForResult(NewPasswordFragment.createActivityIntent(this.fragment.getActivity(), NewPasswordFragment.PasswordMode.RESET_PASSWORD), 2007);
                        return;
                    } else {
                        return;
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
            } else if (resultCode == Activity.RESULT_OK) {
                createPasswordDialog();
            }
        } else {
            updateSecurityGroup();
        }
    }

    /**
     * Replaces the pending Authentication with one keeping its password and face value but with
     * the first BioAuth flag set true, then saves it; with nothing pending it returns at once,
     * which makes calls from onResume or a 4002 result harmless.
     */
    private void enableBioAuth() {
        Authentication authentication = this.authentication;
        if (authentication == null) {
            return;
        }
        this.authentication = Authentication.create(authentication.password, new BioAuth(true, this.authentication.biometric.getFace()));
        AuthService.AuthActions authActions = AuthService.instance;
        AuthService.AuthActions.saveFingerprintPin(this.authentication, new AbstractCallback(getContext()) {
            // Looked up once when the callback is built, so the fragment's view must exist
            // whenever enableBioAuth runs.
            private final ClickableRow row;

            {
                this.row = (ClickableRow) SecurityController.this.fragment.getView().findViewById(R.id.enable_bio_auth_pnl);
            }

            @Override
            public final void onStart() {
                // Marks the row busy; onError, onSystemError and onData each clear this again.
                this.row.setInProgress(true);
            }

            @Override
            public final void showLoading() {
                // The row is queued under 4002, the same code onActivityResult answers by calling
                // enableBioAuth.
                SecurityController.this.navigator.enqueueRequest(this.row, 4002, null);
            }

            @Override
            public final void onError(AppException ae) {
                this.row.setInProgress(false);
                // Only an AppServerException carries a code to branch on; any other failure goes
                // straight to the generic handler under 3033.
                if (ae instanceof AppServerException) {
                    AppServerException cause = (AppServerException) ae;
                    switch (cause.code) {
                        case 963:
                            // Ask for the password again, prefilled with the one that was rejected
                            SecurityController.this.passwordVerifier.loadMessage(ae, true, new Callback() {
                                @Override
                                public final void callback(Object obj) {
                                    DialogText dialogText = (DialogText) obj;
                                    PasswordDialogFragment dialog = SecurityController.this.createPasswordDialog();
                                    ((BaseActivity) SecurityController.this.fragment.getActivity()).getSupportFragmentManager().executePendingTransactions();
                                    dialog.updateTitleAndMessage(dialogText);
                                    // The pending Authentication is read here and cleared only at
                                    // the end of this callback, so the prefill must come first;
                                    // checkNotNullExpressionValue throws if it is already null.
                                    Authentication oldAuthentication = SecurityController.this.authentication;
                                    Intrinsics.checkNotNullExpressionValue(oldAuthentication, "authentication");
                                    String str = oldAuthentication.password;
                                    View view = dialog.customView;
                                    // customView is a late-initialised property; reading it before
                                    // the dialog has built its view throws instead of returning
                                    // null.
                                    if (view == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("customView");
                                    }
                                    ((ClearableEditText) view.findViewById(R.id.password_edit)).setText(str);
                                    View view2 = dialog.customView;
                                    if (view2 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("customView");
                                    }
                                    ClearableEditText clearableEditText = (ClearableEditText) view2.findViewById(R.id.password_edit);
                                    View view3 = dialog.customView;
                                    if (view3 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("customView");
                                    }
                                    Editable text = ((ClearableEditText) view3.findViewById(R.id.password_edit)).getText();
                                    // Puts the cursor after the prefilled password; a null text
                                    // gives position 0.
                                    clearableEditText.setSelection(text != null ? text.length() : 0);
                                    SecurityController.this.authentication = null;
                                }
                            });
                            return;
                        case 964:
                            // The pending Authentication is dropped and the exception is handed to
                            // the fragment as result 4006 with RESULT_OK (-1).
                            SecurityController.this.authentication = null;
                            SecurityController.this.fragment.onActivityResult(4006, -1, new Intent().putExtra("AppServerException", cause));
                            return;
                        default:
                            // Other server codes use the generic handler, whose answer returns as
                            // 3033 and reopens the password prompt on OK.
                            SecurityController.this.errorController.handleExceptionForResult(ae, 3033);
                            return;
                    }
                } else {
                    SecurityController.this.errorController.handleExceptionForResult(ae, 3033);
                }
            }

            @Override
            public final void onSystemError(AppServerException systemError) {
                this.row.setInProgress(false);
                // Codes 50 and 904 only show a message; 1009 also clears the pending
                // Authentication and reports 4013 to the fragment before the error is shown; any
                // other code only ends the busy state.
                switch (systemError.code) {
                    case 50:
                        SecurityController.this.errorController.showSystemError(systemError, false);
                        return;
                    case 904:
                        SecurityController.this.errorController.showUpgradeRequired(true);
                        return;
                    case 1009:
                        SecurityController.this.authentication = null;
                        SecurityController.this.fragment.onActivityResult(4013, -1, new Intent());
                        SecurityController.this.errorController.showSystemErrorToFront(systemError, false);
                        return;
                    default:
                        return;
                }
            }

            @Override
            public final void onData(Object data) {
                this.row.setInProgress(false);
                // On success the switch is redrawn from the stored Ia flag rather than set
                // directly.
                SecurityController.this.updateBioAuthRow();
            }

            @Override
            public final void onStop() {
            }
        });
    }

    @Override
    public final void onResume() {
        updateSecurityGroup();
        // While a loader with id 32 exists, enableBioAuth runs again with any Authentication
        // restored in onCreate, and does nothing if none was.
        if (this.fragment.getLoaderManager().getLoader(32) != null) {
            enableBioAuth();
        }
    }

    private void updateSecurityGroup() {
        long lastUpdate = PasswordPrefs.getLastSaved(this.fragment.getView().getContext());
        // A last-saved time of 0 means no password: the group is GONE (8) and its rows are not
        // refreshed; otherwise it is VISIBLE (0) and all three rows are updated.
        boolean hasPassword = lastUpdate != 0;
        this.fragment.getView().findViewById(R.id.security_grp).setVisibility(hasPassword ? 0 : 8);
        if (hasPassword) {
            showPasswordChangedTime(lastUpdate);
            showFareLimitSummary();
            updateBioAuthRow();
        }
    }

    private void showPasswordChangedTime(long lastUpdate) {
        // Password row subtitle: the last_changed text filled with lastUpdate formatted as date
        // and time.
        String changePasswordAt = getStringWithArgs(R.string.last_changed, DateFormats.formatDateAndTime(lastUpdate, this.fragment.getView().getContext()));
        ((ClickableRow) this.fragment.getView().findViewById(R.id.change_password_pnl)).setSubLabel(changePasswordAt);
    }

    private void showFareLimitSummary() {
        // The stored fare limit is multiplied by 100 before formatting with cents, e.g. a limit of
        // 250 is passed as 25000.
        String summaryText = getStringWithArgs(R.string.on_all_amount_above, PriceFormatter.formatPriceWithCents(FareLimitPrefs.getFareLimitPassword(this.fragment.getView().getContext()) * 100, this.fragment.getActivity()));
        ((ClickableRow) this.fragment.getView().findViewById(R.id.change_fare_limit_pnl)).setSubLabel(summaryText);
    }

    private void updateBioAuthRow() {
        BiometricAuthController.BiometricSupport biometricSupport = BiometricAuthController.companion;
        boolean biometricSupported = BiometricAuthController.BiometricSupport.isAvailable(getContext());
        ClickableRow row = (ClickableRow) this.fragment.getView().findViewById(R.id.enable_bio_auth_pnl);
        // Visibility 0 is VISIBLE and 8 is GONE; the switch is set, from the stored Ia flag, only
        // when biometrics are available.
        int i = 0;
        if (!biometricSupported) {
            i = 8;
        }
        row.setVisibility(i);
        if (biometricSupported) {
            ConsentPrefs.ConsentPrefsHelper consentPrefs = ConsentPrefs.Companion;
            row.setSwitch(Boolean.valueOf(ConsentPrefs.ConsentPrefsHelper.isIaEnabled(this.fragment.getActivity())));
        }
    }

    /**
     * Builds an OK/Cancel prompt titled through withTitle and shows it for the fragment under
     * 3034; the returned instance lets the 963 path replace its title and prefill the password
     * field.
     */
    private PasswordDialogFragment createPasswordDialog() {
        DialogText dialogText = new DialogText();
        dialogText.positiveText = getString(R.string.ok);
        dialogText.negativeText = getString(R.string.cancel);
        DialogText copy = dialogText.withTitle(getString(R.string.dialog_enter_password_title));
        PasswordDialogFragment.Companion companion = PasswordDialogFragment.Companion;
        PasswordDialogFragment dialog = PasswordDialogFragment.Companion.newInstance(copy, false);
        dialog.showFor(this.fragment, 3034);
        return dialog;
    }
}
