/*
 * A screen where the user sets a new password, with at least 4 characters and a matching repeat.
 * It can also offer an opt-in checkbox for biometric login. The mode comes from the host
 * activity's intent extra "Mode", written by createActivityIntent. In both new-password modes the
 * password is saved by a background task, and the activity finishes with RESULT_OK when that task
 * succeeds. In RESET_PASSWORD mode nothing is saved here: the Authentication is returned to the
 * caller under RESULT_PASSWORD.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.google.android.material.textfield.TextInputLayout;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.NewPasswordActivity;
import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.controller.fragment.BiometricAuthController;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.favorites.AuthService;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.BioAuth;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.data.callback.DialogSnackbarLoadingRequest;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

public class NewPasswordFragment extends FragmentControllerBase
{
    /**
     * Passed to the save request in savePassword, together with mDialogController, so the request
     * can report offline state and errors.
     */
    private OfflineSnackbarController mOfflineSnackbarController;
    public static final String TAG = "ChangePasswordFragment";
    private ExceptionDialogHelper mDialogController;

    /**
     * The mode is stored by its name. onCreateView and savePassword parse it back with
     * PasswordMode.valueOf, so an intent without this extra makes both of them throw.
     */
    public static Intent createActivityIntent(Context context, PasswordMode mode) {
        Intent ret = new Intent(context, NewPasswordActivity.class);
        ret.putExtra("Mode", mode.name());
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both controllers are registered before super.onCreate runs.
        mOfflineSnackbarController = addController(new OfflineSnackbarController(this));
        mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.new_password_fragment, container, false);
        // Reads the mode from the host activity's intent rather than from fragment arguments.
        PasswordMode mode = PasswordMode.valueOf(getActivity().getIntent().getStringExtra("Mode"));
        setMessageTextBasedOnMode(mode, rootView);
        setupEditTextFocusListener(rootView);
        setupShowPasswordCheckbox(rootView);
        setupEnterBtnListener(rootView);
        setupSubmitButton(mode, rootView, inflater);
        setupBiometricCheckbox(rootView);
        return rootView;
    }

    /**
     * RESET_PASSWORD gets the missing-password text, and both other modes share the second text.
     */
    private void setMessageTextBasedOnMode(PasswordMode mode, View rootView) {
        TextView messageTxt = (TextView) rootView.findViewById(R.id.message_txt);
        switch (mode)
        {
            case RESET_PASSWORD:
                messageTxt.setText(R.string.missing_password_info);
                break;
            default:
                messageTxt.setText(R.string.new_password_to_payment_info);
        }
    }

    private void setupEnterBtnListener(final View rootView) {
        EditText pwdEditRepeat = (EditText) rootView.findViewById(R.id.repeat_password_edit);
        pwdEditRepeat.setOnEditorActionListener(
                (v, actionId, event) -> {
                    // Only the keyboard's done action submits the form. Returning false for any
                    // other action leaves it to the default handling.
                    if (Locales.isDoneAction(actionId))
                    {
                        onSubmitBtnPressed();
                        return true;
                    }
                    else return false;
                });
    }

    private void setupSubmitButton(PasswordMode mode, final View rootView, final LayoutInflater inflater) {
        ViewGroup container = rootView.findViewById(R.id.focusable_layout_root);
        // Only NEW_PASSWORD_PRIMARY gets the primary button layout. NEW_PASSWORD_SECONDARY and
        // RESET_PASSWORD both get the secondary one.
        int resource = mode == PasswordMode.NEW_PASSWORD_PRIMARY ? R.layout.new_password_widebutton_primary : R.layout.new_password_widebutton_secondary;
        View btnLayout = inflater.inflate(resource, container, false);
        container.addView(btnLayout);

        btnLayout.setOnClickListener(v -> onSubmitBtnPressed());
    }

    private void onSubmitBtnPressed()
    {
        // The listeners can fire after the view is destroyed, so a missing view ends the call
        // quietly.
        if (getView() == null)
            return;
        View rootView = getView();
        if (isValidInput(rootView))
        {
            savePassword(rootView);
        }
        else
        {
            // On invalid input, focus moves off the edit texts, which fires their focus listeners
            // with hasFocus false so they show their error texts. The keyboard is then hidden.
            rootView.findViewById(R.id.focusable_layout_root).requestFocus();
            Locales.hideKeyboard(rootView.findViewById(R.id.repeat_password_edit));
        }
    }

    private void savePassword(View rootView)
    {
        if(rootView == null)
            return;
        // This default, with biometrics off, is used whenever the checkbox is hidden.
        BioAuth acAuth = new BioAuth(false, false);
        CheckBox acBox = (CheckBox) rootView.findViewById(R.id.activate_biometric_check);
        // isShown is false when setupBiometricCheckbox set the box to GONE. The stored preference
        // is therefore only changed when the user could see the option.
        if(acBox.isShown())
        {
            boolean isActivated = acBox.isChecked();

            ConsentPrefs.ConsentPrefsHelper consentPrefsCompanion = ConsentPrefs.Companion;
            // The preference is written at once, before the save request has finished or even if
            // it fails.
            consentPrefsCompanion.setAcEnabled(isActivated, getActivity());
            acAuth = new BioAuth(isActivated, false);
        }
        Authentication authentication = new Authentication(((EditText) rootView.findViewById(R.id.new_password_edit)).getText().toString(), acAuth);

        // The mode is parsed again from the intent on every save, including the saves started by
        // onActivityResult and onResume.
        if (!PasswordMode.valueOf(getActivity().getIntent().getStringExtra("Mode")).equals(PasswordMode.RESET_PASSWORD))
        {
            AuthService.AuthActions authActions = AuthService.instance;
            DialogSnackbarLoadingRequest callback = new DialogSnackbarLoadingRequest(getContext(), this, mDialogController, mOfflineSnackbarController)
            {
                @Override
                public final void onLoaded(Object response)
                {
                    NewPasswordFragment.this.getActivity().setResult(Activity.RESULT_OK);
                    NewPasswordFragment.this.getActivity().finish();
                }
            };
            // Runs SavePinCallback with the new authentication as a worker task. Only onLoaded, on
            // success, sets RESULT_OK and closes the activity.
            WorkerTaskKt.workerTask(callback, (kotlin.jvm.functions.Function1) new no.calvadex.mobile.favorites.SavePinCallback(authentication));
        }
        else
        {
            // The caller gets both the password and the biometric choice through this extra.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_PASSWORD, authentication));
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        // Only result code RESULT_OK for request 4019 repeats the save, using the current view.
        // Every other request code is passed to the base class.
        if (requestCode == 4019) {
            if (resultCode == Activity.RESULT_OK) {
                savePassword(getView());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isValidInput(View rootView) {
        // The match check runs only if the length check passes.
        return isPasswordEditTextValid(rootView) && isRepeatPasswordEditTextValid(rootView);
    }

    private void setupEditTextFocusListener(ViewGroup rootView) {
        rootView.findViewById(R.id.new_password_edit)
                .setOnFocusChangeListener((v, hasFocus) -> {
                    if (getView() == null)
                        return;
                    TextInputLayout textLayout = (TextInputLayout) getView().findViewById(R.id.new_password_layout);
                    // The error appears only when focus leaves an invalid field. Focusing the
                    // field again clears it by setting null.
                    textLayout.setError(!hasFocus && !isPasswordEditTextValid(getView()) ?
                            getString(R.string.password_hint) : null);
                });

        rootView.findViewById(R.id.repeat_password_edit)
                .setOnFocusChangeListener((v, hasFocus) -> {
                    if (getView() == null)
                        return;
                    TextInputLayout textLayout = (TextInputLayout) getView().findViewById(R.id.repeat_password_layout);
                    textLayout.setError(!hasFocus && !isRepeatPasswordEditTextValid(getView()) ?
                            getString(R.string.passwords_does_not_match) : null);
                });

    }

    private boolean isPasswordEditTextValid(View rootView) {
        // A fragment that is not added always counts as invalid, so it can never submit.
        if(!isAdded())
            return false;
        String currentText = ((EditText) rootView.findViewById(R.id.new_password_edit)).getText().toString();
        // For example, "123" fails and "1234" passes. There is no upper limit and no rule on which
        // characters are allowed.
        return currentText.length() >= 4;
    }

    private boolean isRepeatPasswordEditTextValid(View rootView) {
        if(!isAdded())
            return false;
        String pwd = ((EditText) rootView.findViewById(R.id.new_password_edit)).getText().toString();
        String repeat = ((EditText) rootView.findViewById(R.id.repeat_password_edit)).getText().toString();
        // The comparison is exact and case-sensitive. Two empty strings match, but isValidInput
        // rejects them earlier through the length check.
        return pwd.equals(repeat);
    }

    private void setupShowPasswordCheckbox(View rootView) {
        CheckBox showPwdCheck = (CheckBox) rootView.findViewById(R.id.show_password_check);
        showPwdCheck.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (getView() == null)
                return;
            // Toggles between the visible and the masked password variation of plain text input.
            final int visibleInputType = isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // Preserve font of the text box
            EditText pwdEdit = (EditText) getView().findViewById(R.id.new_password_edit);
            // Changing the input type can move the cursor and switch the font. The cursor position
            // and typeface are saved first and then applied again.
            int pos = pwdEdit.getSelectionStart();
            Typeface typeface = pwdEdit.getTypeface();
            pwdEdit.setInputType(visibleInputType);
            pwdEdit.setSelection(pos);
            pwdEdit.setTypeface(typeface);

            EditText pwdEditRepeat = (EditText) getView().findViewById(R.id.repeat_password_edit);
            pos = pwdEditRepeat.getSelectionStart();
            pwdEditRepeat.setInputType(visibleInputType);
            pwdEditRepeat.setSelection(pos);
            // The repeat field takes the first field's restored typeface so that both fields look
            // the same.
            pwdEditRepeat.setTypeface(pwdEdit.getTypeface());
        });
    }

    private void setupBiometricCheckbox(View rootView)
    {
        CheckBox acBox = (CheckBox) rootView.findViewById(R.id.activate_biometric_check);
        // When the checkbox is shown, it starts from the stored biometric preference.
        boolean displayActivateBiometricCheck = displayActivateBiometricCheck();
        acBox.setVisibility(displayActivateBiometricCheck ? View.VISIBLE : View.GONE);
        if(displayActivateBiometricCheck)
        {
            ConsentPrefs.ConsentPrefsHelper consentPrefsCompanion = ConsentPrefs.Companion;
            acBox.setChecked(consentPrefsCompanion.isAcEnabled(getActivity()));
        }
    }
    private boolean displayActivateBiometricCheck()
    {
        Context cxt = getContext();
        // The checkbox is shown only when a context exists, biometric authentication is available
        // and ConsentPrefs reports isIaEnabled as false.
        if(cxt != null && BiometricAuthController.companion.isAvailable(cxt))
        {
            ConsentPrefs.ConsentPrefsHelper consentPrefsCompanion = ConsentPrefs.Companion;
            return !consentPrefsCompanion.isIaEnabled(cxt);
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // On every resume the fragment checks for a pending loader before the user can act.
        reconnectWithWithLoaders();
    }

    protected void reconnectWithWithLoaders()
    {
        // If a loader with id 44 exists, the save runs again with the current view. Otherwise
        // nothing happens.
        Loader<?> loader = getLoaderManager().getLoader(44);
        if (loader != null)
        {
            savePassword(getView());
        }
    }

    /**
     * Chooses the message text and the button layout, and decides whether the password is saved
     * here or returned to the caller.
     */
    public enum PasswordMode {
        NEW_PASSWORD_PRIMARY,
        NEW_PASSWORD_SECONDARY,
        /**
         * The new password is returned to the caller as the activity result instead of being saved.
         */
        RESET_PASSWORD
    }
    /**
     * Intent extra key under which RESET_PASSWORD mode returns the Authentication.
     */
    public static final String RESULT_PASSWORD = "p";
}
