/*
 * Shows a password prompt as an AlertDialog and reports the result to its target fragment through
 * onActivityResult. Submitting sends RESULT_OK with an Authentication under "p", and the neutral
 * button sends code 10. The dialog stays open after a submit, so a wrong-password message passed
 * to updateTitleAndMessage or showError can appear in place. That message is kept in the arguments
 * bundle under "wpm", and the OK button and the Enter key both submit only once at least 4
 * characters are typed.
 */
package no.calvadex.mobile.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import no.akt.aktbillett.R
import no.calvadex.mobile.R.id.activate_biometric_check
import no.calvadex.mobile.R.id.error_txt
import no.calvadex.mobile.R.id.message_txt
import no.calvadex.mobile.R.id.password_edit
import no.calvadex.mobile.R.id.show_password_check
import no.calvadex.mobile.R.id.wrong_password_img
import no.calvadex.mobile.base.ConsentPrefs.ConsentPrefsHelper as ConsentPrefs
import no.calvadex.mobile.controller.fragment.BiometricAuthController.BiometricSupport as BiometricAuthController
import no.calvadex.mobile.model.Authentication
import no.calvadex.mobile.model.BioAuth
import no.calvadex.mobile.model.watcher.SimpleTextWatcher
import no.calvadex.mobile.util.AlertInfo
import no.calvadex.mobile.util.hideKeyboard
import no.calvadex.mobile.util.isEnterAction
import no.calvadex.mobile.util.isScreenAtLeast
import no.calvadex.mobile.util.text.hasText
import no.calvadex.mobile.view.ClearableEditText

class PasswordDialogFragment : BaseDialogFragment() {

    lateinit var customView: View

    override fun createDialog(bundle: Bundle?): Dialog {
        super.onCreate(bundle)
        customView = inflateLayout(activity, R.layout.dialog_input_password_dialog)

        // The "TextAndMessage" bundle is required: a fragment created without newInstance fails
        // here with IllegalArgumentException.
        val titleAndMessage = arguments?.getBundle("TextAndMessage")?.let { AlertInfo(it) } ?: throw IllegalArgumentException()
        if (hasText(titleAndMessage.message)) {
            customView.findViewById<TextView>(message_txt).text = titleAndMessage.message
            customView.findViewById<TextView>(message_txt).visibility = View.VISIBLE
        }
        // Runs before the dialog exists, so an error already stored under "wpm" is shown again
        // when the dialog is recreated.
        updateErrorState()

        customView.findViewById<CheckBox>(show_password_check).setOnCheckedChangeListener { _, isChecked ->
            val selection = customView.findViewById<ClearableEditText>(password_edit).selectionStart
            customView.findViewById<ClearableEditText>(password_edit).inputType =
                if (isChecked) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            customView.findViewById<ClearableEditText>(password_edit).setSelection(selection)
        }

        customView.findViewById<ClearableEditText>(password_edit).setOnEditorActionListener { _, actionId, _ ->
            if (actionId.isEnterAction()) {
                val alertDialog = dialog as AlertDialog
                // Enter follows the same rule as the OK button, so fewer than 4 characters returns
                // false and leaves the key to the system.
                if (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled) {
                    submitPassword()
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        customView.findViewById<ClearableEditText>(password_edit).addTextChangedListener(PasswordTextWatcher())

        // Cancel, Back and outside taps can close the dialog, unlike OK, which is rewired in
        // onDialogReady.
        isCancelable = true

        val title: CharSequence = titleAndMessage.title

        val alertDialog = activity?.let { fragmentActivity ->
            AlertDialog.Builder(fragmentActivity)
                    .setTitle(title)
                    .setView(customView)
                    .setPositiveButton(getString(R.string.ok), null)
                    .setNegativeButton(getString(R.string.cancel)) { _, _ -> dialog?.let { super.onCancel(it) } }
                    .setNeutralButton(getString(R.string.missing_password)) { _, _ ->
                        dismiss()

                        // Passes on the "returnPackage" bundle from the arguments under the same
                        // key, with result code 10 instead of RESULT_OK.
                        val returnPackage = Intent().apply {
                            putExtra("returnPackage", arguments?.getBundle("returnPackage"))
                        }
                        // The dialog is already dismissed, so with no target fragment the tap only
                        // closes it.
                        val callingFragment = targetFragment ?: return@setNeutralButton
                        callingFragment.onActivityResult(targetRequestCode, 10, returnPackage)
                    }
                    .create()
        }
        return alertDialog ?: throw IllegalStateException("Missing activity")
    }

    /**
     * Replaces the positive button's click handling on the button itself, so a tap runs
     * submitPassword without the AlertDialog closing itself.
     */
    override fun onDialogReady(dialog: Dialog?) {
        val alertDialog = dialog as AlertDialog
        updateSubmitButton()
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submitPassword() }
    }

    /**
     * Valid only once the AlertDialog is created, because it casts dialog and reads its button.
     */
    private val positiveButton get() = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)

    /**
     * An empty errorText hides both the text and the icon. Any other text is shown with the icon.
     */
    private fun updateErrorState() {
        if (errorText.isEmpty()) {
            customView.findViewById<TextView>(error_txt).visibility = View.GONE
            customView.findViewById<ImageView>(wrong_password_img).visibility = View.GONE
        } else {
            customView.findViewById<TextView>(error_txt).text = errorText
            customView.findViewById<TextView>(error_txt).visibility = View.VISIBLE
            customView.findViewById<ImageView>(wrong_password_img).visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        // Without a context the biometric checkbox keeps its current visibility and state.
        val c = context ?: return

        val biometricCapable = isBiometricCapable
        customView.findViewById<CheckBox>(activate_biometric_check).visibility =
                if (biometricCapable) View.VISIBLE else View.GONE

        if (biometricCapable) {
            // Each resume reloads the checkbox from the stored consent, so an unsaved toggle is
            // lost when the dialog is paused.
            customView.findViewById<CheckBox>(activate_biometric_check).isChecked = ConsentPrefs.isAcEnabled(c)
        }
    }

    private val isBiometricCapable: Boolean get() {
        val c = context ?: return false
        // All three must hold: the device check, isIaEnabled off, and the "ba" flag from
        // newInstance set. A missing "ba" counts as false.
        return BiometricAuthController.isAvailable(c) && !ConsentPrefs.isIaEnabled(c) && arguments?.getBoolean("ba") == true
    }

    override fun findInputField(): EditText? {
        // The screen threshold is 4.7 when the biometric checkbox can show and 4.6 otherwise.
        // Below it, null is returned and submitPassword skips hiding the keyboard.
        return if (isScreenAtLeast(activity, if (isBiometricCapable) 4.7 else 4.6)) {
            customView.findViewById<ClearableEditText>(password_edit)
        } else {
            null
        }
    }

    private fun submitPassword() {
        val c = context ?: return

        // Enter and OK both check length, but this keeps the 4-character minimum even if another
        // path calls this method.
        if (customView.findViewById<ClearableEditText>(password_edit).length() < 4) {
            return
        }

        if (findInputField() != null) {
            hideKeyboard()
        }

        val returnPackage = resultIntent()

        val activateBiometricAgreement = customView.findViewById<CheckBox>(activate_biometric_check)
        // The consent setting is written only when the checkbox is visible, so a hidden checkbox
        // never overwrites the stored choice.
        if (activateBiometricAgreement.isShown) {
            ConsentPrefs.setAcEnabled(activateBiometricAgreement.isChecked, c)
        }

        val bioAuth = customView.findViewById<CheckBox>(activate_biometric_check)
        val activateBiometric = bioAuth.isShown && bioAuth.isChecked

        val passwordEntered = customView.findViewById<ClearableEditText>(password_edit).text.toString()
        // The second BioAuth value is always false from this dialog.
        val authentication = Authentication(passwordEntered, BioAuth(activateBiometric, false))
        returnPackage.putExtra("p", authentication)

        // The dialog is not dismissed here, so a failed login can be answered through showError
        // while the entered text stays in the field.
        val callingFragment = targetFragment ?: return
        callingFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, returnPackage)
    }

    private inner class PasswordTextWatcher : SimpleTextWatcher() {

        /**
         * Starts empty, so the first keystroke into an empty field never clears an error.
         */
        private var lastText: CharSequence = ""

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            lastText = s.toString()
        }

        override fun afterTextChanged(s: Editable) {
            val newText = s.toString()
            // Editing the password clears the previous wrong-password message
            if (lastText.isNotEmpty() && lastText.toString() != newText) {
                errorText = ""
                updateErrorState()
            }

            updateSubmitButton()
        }
    }

    private fun updateSubmitButton() {
        // Called on every text change. For example, "abc" leaves OK disabled and "abcd" enables
        // it.
        positiveButton.isEnabled = customView.findViewById<ClearableEditText>(password_edit).text.toString().length >= 4
        tintButtons(positiveButton, null, null)
    }

    companion object {

        /**
         * The "ba" value is what isBiometricCapable later reads to allow the biometric checkbox.
         */
        fun newInstance(text: AlertInfo, ba: Boolean): PasswordDialogFragment {
            val fragment = PasswordDialogFragment()
            fragment.arguments = Bundle().apply {
                putBundle("TextAndMessage", text.toBundle())
                putBoolean("ba", ba)
            }
            return fragment
        }

        fun findInstance(fm: FragmentManager?): PasswordDialogFragment? {
            // Finds the dialog by the tag from BaseDialogFragment.nameOf, so it only works if the
            // dialog was shown with that tag. Anything else under the tag gives null.
            return fm?.findFragmentByTag(BaseDialogFragment.nameOf(PasswordDialogFragment::class.java)) as? PasswordDialogFragment
        }

    }

    /**
     * Kept in the arguments and not in a field, so the message survives fragment recreation along
     * with the arguments bundle.
     */
    private var errorText: String
        get() = arguments?.getString("wpm") ?: ""
        set(errorText) { arguments?.putString("wpm", errorText) }

    fun updateTitleAndMessage(titleAndMessage: AlertInfo) {
        // The message becomes the inline error text. The title changes only when the new one has
        // text, otherwise the current title stays.
        errorText = titleAndMessage.message.toString()
        updateErrorState()
        if (!hasText(titleAndMessage.title)) return
        dialog?.setTitle(titleAndMessage.title)
    }

    /** Shows a server error (wrong password) inside the dialog, like updateTitleAndMessage. */
    fun showError(text: DialogText) {
        updateTitleAndMessage(text)
    }

    /** The caller shows its loading snackbar: the keyboard is put away so the snackbar is seen. */
    fun onLoadingShown() {
        // customView is set only in createDialog, so this guard covers calls made before the
        // dialog is built.
        if (::customView.isInitialized) hideKeyboard()
    }

    fun hideKeyboard() {
        customView.findViewById<ClearableEditText>(password_edit).hideKeyboard()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
