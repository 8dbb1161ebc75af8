/*
 * Runs a screen where the user types a current password, a new one and the new one again, checks
 * these fields on the device, and then sends either a password change or only a check of the
 * current password through AuthService. Focus listeners on the three fields set or clear error
 * text on their TextInputLayouts. onChangePasswordClicked moves focus through the fields so those
 * listeners run before it decides which request to send. Each request carries a nested callback
 * that handles success or routes server error codes back to the fragment's error display, its
 * blocked-password handling or the shared ExceptionDialogHelper. onActivityResult either passes
 * results from screens started here on to the caller or reruns one of the two requests.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.textfield.TextInputLayout
import no.akt.aktbillett.R
import no.calvadex.mobile.R.id as ViewIds
import no.calvadex.mobile.base.PasswordPrefs
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.DialogSnackbarLoadingRequest
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.error.EndpointException
import no.calvadex.mobile.favorites.AuthService
import no.calvadex.mobile.model.Authentication
import no.calvadex.mobile.model.BioAuth
import no.calvadex.mobile.util.AlertInfo
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.i.datetime.TextUtilsKt.parseMillisOrNow
import no.calvadex.mobile.view.ClearableEditText

class ChangePasswordFragment : FragmentControllerBase() {

    companion object {
        /**
         * Used only as the log tag in onActivityResult.
         */
        private val TAG = ChangePasswordFragment::class.java.name
    }

    /**
     * Receives the outcome of AuthService.changePassword. The number 4063 given to the base class
     * is also the one onActivityResult checks, and a RESULT_OK there calls onChangePasswordClicked
     * again.
     */
    class PasswordChangeCallback(private val context: Context,
                                 private val fragment: ChangePasswordFragment,
                                 dialogController: ExceptionDialogHelper,
                                 offlineSnackbarController: OfflineSnackbarController,
                                 spinnerText: String)
        : DialogSnackbarLoadingRequest<Unit>(context, fragment, dialogController, offlineSnackbarController, 4063, spinnerText) {

        override fun onLoaded(data: Unit) {
            // On success the code stores the save in PasswordPrefs, tells the user, and sets
            // RESULT_OK for the caller before the activity is finished.
            PasswordPrefs.setLastSaved(fragment.activity)
            Toast.makeText(fragment.activity, R.string.password_changed, Toast.LENGTH_LONG).show()
            fragment.activity?.setResult(Activity.RESULT_OK)
            fragment.activity?.finish()
        }

        /**
         * Server errors are split by code. EndpointException goes to the dialog helper together
         * with 4063, the same number onActivityResult uses to rerun the change, and any other
         * exception gets the default handling.
         */
        override fun onError(exception: AppException) {
            if (exception is AppServerException) {
                val serverException = exception as AppServerException

                // 963: wrong current password, 964: too many wrong attempts
                when (serverException.code) {
                    963 -> {
                        // Puts the message on the current password field's layout; view!! assumes
                        // the fragment still has its view when the callback runs.
                        fragment.displayError(fragment.view!!.findViewById(ViewIds.current_password_layout), fragment.getString(R.string.wrong_current_password))
                    }
                    964 -> {
                        fragment.handleWrongPasswordTooManyTimes(serverException)
                    }
                    else -> {
                        fragment.dialogController.handleExceptionWithDefaults(exception)
                    }
                }
            } else if (exception is EndpointException) {
                fragment.dialogController.handleExceptionWithDefaults(exception, 4063)
            } else {
                fragment.dialogController.handleExceptionWithDefaults(exception)
            }
        }
    }

    /**
     * Handles the result of AuthService.validateAuthentication with the same error routing as
     * PasswordChangeCallback but with 4064, which onActivityResult answers by calling
     * validateCurrentPassword again. Success changes nothing on screen.
     */
    class ValidatePasswordCallback(private val context: Context,
                                   private val fragment: ChangePasswordFragment,
                                   dialogController: ExceptionDialogHelper,
                                   offlineSnackbarController: OfflineSnackbarController,
                                   spinnerText: String)
        : DialogSnackbarLoadingRequest<Unit>(context, fragment, dialogController, offlineSnackbarController, 4064, spinnerText) {

        override fun onLoaded (data: Unit) {

        }

        override fun onError(exception: AppException) {
            if (exception is AppServerException) {
                val serverException = exception as AppServerException

                // 963: wrong current password, 964: too many wrong attempts
                when (serverException.code) {
                    963 -> {
                        fragment.displayError(fragment.view!!.findViewById(ViewIds.current_password_layout), fragment.getString(R.string.wrong_current_password))
                    }
                    964 -> {
                        fragment.handleWrongPasswordTooManyTimes(serverException)
                    }
                    else -> {
                        fragment.dialogController.handleExceptionWithDefaults(exception)
                    }
                }
            } else if (exception is EndpointException) {
                fragment.dialogController.handleExceptionWithDefaults(exception, 4064)
            } else {
                fragment.dialogController.handleExceptionWithDefaults(exception)
            }
        }

    }

    /**
     * Set in onCreate and read by both nested callbacks through their fragment reference. Because
     * it is lateinit, any use before onCreate throws.
     */
    internal lateinit var dialogController: ExceptionDialogHelper

    private lateinit var offlineSnackbarController: OfflineSnackbarController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both controllers are built and registered through addController before super.onCreate is
        // called. The as casts throw if addController returns an object of another type.
        dialogController = addController(ExceptionDialogHelper(this, errorMessageReader)) as ExceptionDialogHelper
        offlineSnackbarController = addController(OfflineSnackbarController(this)) as OfflineSnackbarController
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ViewGroup {
        // attachToRoot is false, so the container only supplies layout parameters. The result is
        // cast to ViewGroup, so the layout root must be one.
        return inflater.inflate(R.layout.change_password_fragment, container, false) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // view is already set here because onViewCreated runs after onCreateView returns. Every
        // listener below looks up fields in that view.
        this.view!!.findViewById<CheckBox>(ViewIds.show_current_password_check).setOnCheckedChangeListener { _, isChecked -> onShowCurrentPasswordCheckboxChanged(isChecked) }
        this.view!!.findViewById<CheckBox>(ViewIds.show_new_password_check).setOnCheckedChangeListener { _, isChecked -> onShowNewPasswordCheckboxChanged(isChecked) }
        this.view!!.findViewById<Button>(ViewIds.missing_password_btn).setOnClickListener { onForgotPasswordButtonClicked() }
        this.view!!.findViewById<Button>(ViewIds.change_password_btn).setOnClickListener { onChangePasswordClicked() }

        setCurrentPasswordOnFocusListener()
        setNewPasswordOnFocusListener()
        setRepeatPasswordOnFocusListener()
        setEnterButtonListener()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode)
        when (requestCode) {
            // 2007 is the request started by onForgotPasswordButtonClicked. On RESULT_OK from it
            // or from 2008, the result and its data are passed on to this activity's caller and
            // the activity closes.
            2007, 2008 -> if (resultCode == Activity.RESULT_OK) {
                activity?.setResult(Activity.RESULT_OK, data)
                activity?.finish()
            }
            // 4064 and 4063 match the numbers given to the two callbacks. RESULT_OK reruns the
            // matching request, and other result codes for these two are dropped without reaching
            // super.
            4064 -> if (resultCode == Activity.RESULT_OK) {
                validateCurrentPassword()
            }
            4063 -> if (resultCode == Activity.RESULT_OK) {
                onChangePasswordClicked()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Shows the hint as an error when the current password field loses focus while empty. Any
     * other focus change, including gaining focus, clears it.
     */
    private fun setCurrentPasswordOnFocusListener() {
        view!!.findViewById<ClearableEditText>(ViewIds.current_password_edit).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && isCurrentPasswordEmpty()) {
                val textInputLayout: TextInputLayout = view!!.findViewById(ViewIds.current_password_layout)
                displayError(textInputLayout, getString(R.string.password_hint))
                return@setOnFocusChangeListener
            }
            clearError(view!!.findViewById(ViewIds.current_password_layout))
        }
    }

    /**
     * Same pattern for the new password field, where the rule is a length of at least 4, checked
     * by isNewPasswordRequiredLength.
     */
    private fun setNewPasswordOnFocusListener() {
        view!!.findViewById<ClearableEditText>(ViewIds.new_password_edit).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && !isNewPasswordRequiredLength()) {
                val textInputLayout: TextInputLayout = view!!.findViewById<TextInputLayout>(ViewIds.new_password_layout)
                displayError(textInputLayout, getString(R.string.password_hint))
                return@setOnFocusChangeListener
            }
            clearError(view!!.findViewById(ViewIds.new_password_layout))
        }
    }

    /**
     * Compares the new and repeat text when the repeat field loses focus. Gaining focus always
     * clears the mismatch error, even if the texts still differ.
     */
    private fun setRepeatPasswordOnFocusListener() {
        view!!.findViewById<ClearableEditText>(ViewIds.repeat_password_edit).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && !isNewPasswordValid()) {
                val textInputLayout: TextInputLayout = view!!.findViewById<TextInputLayout>(ViewIds.repeat_password_layout)
                displayError(textInputLayout, getString(R.string.passwords_does_not_match))
            } else {
                clearError(view!!.findViewById(ViewIds.repeat_password_layout))
            }
        }
    }

    private fun onForgotPasswordButtonClicked() {
        val intent = NewPasswordFragment.createActivityIntent(activity, NewPasswordFragment.PasswordMode.RESET_PASSWORD)
        // The result of the reset flow comes back to onActivityResult as request 2007.
        startActivityForResult(intent, 2007)
    }

    private fun setEnterButtonListener() {
        // Only the repeat field submits the form. An enter action there runs the same path as the
        // button and consumes the event, while other actions return false so default handling goes
        // on.
        view!!.findViewById<ClearableEditText>(ViewIds.repeat_password_edit).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (Locales.isEnterAction(actionId)) {
                onChangePasswordClicked()
                return@OnEditorActionListener true
            }
            false
        })
    }

    /**
     * Toggles both new password fields together. Setting inputType can move the cursor and change
     * the typeface, so for each field both are saved before the change and restored after it.
     */
    private fun onShowNewPasswordCheckboxChanged(isChecked: Boolean) {
        val cursorPosition = view!!.findViewById<ClearableEditText>(ViewIds.new_password_edit).selectionStart
        val typeface = view!!.findViewById<ClearableEditText>(ViewIds.new_password_edit).typeface

        view!!.findViewById<ClearableEditText>(ViewIds.new_password_edit).inputType = getInputType(isChecked)
        view!!.findViewById<ClearableEditText>(ViewIds.new_password_edit).setSelection(cursorPosition)
        view!!.findViewById<ClearableEditText>(ViewIds.new_password_edit).setTypeface(typeface)

        val cursorPositionConfirm = view!!.findViewById<ClearableEditText>(ViewIds.repeat_password_edit).selectionStart
        val typefaceConfirm = view!!.findViewById<ClearableEditText>(ViewIds.repeat_password_edit).typeface

        view!!.findViewById<ClearableEditText>(ViewIds.repeat_password_edit).inputType = getInputType(isChecked)
        view!!.findViewById<ClearableEditText>(ViewIds.repeat_password_edit).setSelection(cursorPositionConfirm)
        view!!.findViewById<ClearableEditText>(ViewIds.repeat_password_edit).setTypeface(typefaceConfirm)
    }

    /**
     * Same save and restore as above, but for the current password field alone.
     */
    private fun onShowCurrentPasswordCheckboxChanged(isChecked: Boolean) {
        val cursorPosition = view!!.findViewById<ClearableEditText>(ViewIds.current_password_edit).selectionStart
        val typeface = view!!.findViewById<ClearableEditText>(ViewIds.current_password_edit).typeface

        view!!.findViewById<ClearableEditText>(ViewIds.current_password_edit).inputType = getInputType(isChecked)
        view!!.findViewById<ClearableEditText>(ViewIds.current_password_edit).setSelection(cursorPosition)
        view!!.findViewById<ClearableEditText>(ViewIds.current_password_edit).setTypeface(typeface)
    }

    /**
     * Worked case: current "x", new "abcd" and repeat "abcd" pass all three checks and call
     * changePassword. With repeat "abce" the match fails and, since current is not empty, only
     * validateCurrentPassword runs. With current empty, nothing is sent.
     */
    private fun onChangePasswordClicked() {
        // Moving focus through the fields and away again triggers their focus listeners
        if (isNewPasswordRequiredLength()) {
            if (isCurrentPasswordEmpty()) {
                view!!.findViewById<ClearableEditText>(ViewIds.current_password_edit).requestFocus()
            }
            // When the current field is empty, focus goes first to it and then to the new field,
            // so the current field's listener sees it lose focus while empty and shows its hint.
            view!!.findViewById<ClearableEditText>(ViewIds.new_password_edit).requestFocus()
        }

        if (!isNewPasswordValid()) {
            view!!.findViewById<ClearableEditText>(ViewIds.repeat_password_edit).requestFocus()
        }

        // Focus moves to the layout root so that the last focused field loses it and its listener
        // runs. Locales.hideKeyboard is then called with the repeat field.
        view!!.findViewById<LinearLayout>(ViewIds.focusable_layout_root).requestFocus()
        Locales.hideKeyboard(view!!.findViewById<ClearableEditText>(ViewIds.repeat_password_edit))

        // The checks are read again after the focus moves; the listeners only set error text and
        // never change field contents.
        if (isNewPasswordRequiredLength() && !isCurrentPasswordEmpty() && isNewPasswordValid()) {
            changePassword()
        } else if (!isCurrentPasswordEmpty()) {
            validateCurrentPassword()
        }
    }

    private fun changePassword() {
        // Both values are read before the context check. If context is null, nothing is sent.
        val newPassword = view!!.findViewById<ClearableEditText>(ViewIds.new_password_edit).text.toString()
        val oldPassword = view!!.findViewById<ClearableEditText>(ViewIds.current_password_edit).text.toString()

        val contextLocal = context
        if (contextLocal == null) {
            return
        }
        val callback = PasswordChangeCallback(contextLocal, this, dialogController, offlineSnackbarController, getString(R.string.dialog_change_password_spinner))
        AuthService.changePassword(oldPassword, newPassword, callback)
    }

    private fun validateCurrentPassword() {
        val oldPassword = view!!.findViewById<ClearableEditText>(ViewIds.current_password_edit).text.toString()
        // An empty current password stops here, so a rerun from onActivityResult after the field
        // was cleared sends nothing.
        if (oldPassword.isEmpty()) return
        val authentication = Authentication(oldPassword, BioAuth())

        val contextLocal = context
        if (contextLocal == null) {
            return
        }

        AuthService.validateAuthentication(authentication, ValidatePasswordCallback(contextLocal, this, dialogController, offlineSnackbarController, getString(R.string.dialog_change_password_spinner)))
    }


    /**
     * Called by both callbacks for code 964. If errorMessageReader is null nothing happens.
     * Otherwise, once loadMessage delivers the text, the exception's RetryAfter metadata entry is
     * parsed with parseMillisOrNow. Both values are stored through PasswordPrefs, and then the
     * dialog controller shows its create password dialog.
     */
    fun handleWrongPasswordTooManyTimes(exception: AppServerException) {
        // Copying to a local val lets the null check carry into the call and the lambda.
        val errorMessageReader = errorMessageReader ?: return
        errorMessageReader.loadMessage(exception, true) { dialogText ->
            val retryAfter = parseMillisOrNow(exception.metadata["RetryAfter"])
            writePasswordBlockedToSharedPreferences(dialogText, retryAfter)
            dialogController.showCreatePasswordDialog()
        }
    }

    private fun writePasswordBlockedToSharedPreferences(alertInfo: AlertInfo, retryAfter: Long) {
        // Stores the alert text together with the parsed retry time, keyed by the current
        // activity.
        PasswordPrefs.setUnblockPaymentCard(activity, alertInfo, retryAfter)
    }

    /**
     * Used by the callbacks for code 963 as well as by the focus listeners. Setting error shows
     * the text on that layout.
     */
    fun displayError(textInputLayout: TextInputLayout, error: String) {
        textInputLayout.error = error
    }

    /**
     * Accepts a nullable layout and does nothing on null, while displayError requires a non-null
     * one.
     */
    private fun clearError(textInputLayout: TextInputLayout?) {
        textInputLayout ?: return
        textInputLayout.error = null
    }

    private fun isNewPasswordRequiredLength(): Boolean {
        // Null text counts as length 0, so "abc" (3) fails and "abcd" (4) passes.
        return (view!!.findViewById<ClearableEditText>(ViewIds.new_password_edit).text?.length ?: 0) >= 4
    }

    private fun isCurrentPasswordEmpty(): Boolean {
        // Null text counts as empty.
        return view!!.findViewById<ClearableEditText>(ViewIds.current_password_edit).text?.isEmpty() ?: true
    }

    private fun isNewPasswordValid(): Boolean {
        // Compares the full strings, so two empty fields count as matching; length is checked
        // separately.
        return view!!.findViewById<ClearableEditText>(ViewIds.new_password_edit).text.toString() == view!!.findViewById<ClearableEditText>(ViewIds.repeat_password_edit).text.toString()
    }

    private fun getInputType(isChecked: Boolean): Int {
        // Both branches keep TYPE_CLASS_TEXT and change only the variation: visible password when
        // checked, hidden otherwise.
        return if (isChecked) {
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
        } else {
            InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        }
    }

}
