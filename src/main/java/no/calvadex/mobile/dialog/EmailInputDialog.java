/*
 * Collects an email address in an alert dialog and sends it back to the target fragment.
 * newInstance stores the dialog text, a prefilled address and an allow-empty flag in the
 * arguments, and createDialog builds the view from them, keeping it in contentView for
 * findInputField. The positive button gets no listener when the dialog is built and is rewired in
 * onDialogReady, so a tap runs submit instead of closing the dialog. submit dismisses only on
 * valid input and otherwise shows an error, which the text watcher clears on the next edit.
 */
package no.calvadex.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.model.watcher.SimpleTextWatcher;
import no.calvadex.mobile.util.Locales;

public class EmailInputDialog extends BaseDialogFragment {
    public static EmailInputDialog newInstance(DialogText content,
                                               EmailAddress address,
                                               boolean allowEmpty) {
        Bundle args = new Bundle();
        args.putBundle("DialogText", content.toBundle());
        // The address must not be null, since toBundle is called on it here.
        args.putBundle(EmailAddress.TAG, address.toBundle());
        args.putBoolean("allowEmptyField", allowEmpty);
        
        EmailInputDialog dialog = new EmailInputDialog();
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    protected final Dialog createDialog(Bundle savedInstanceState) {
        DialogText dialogText = new DialogText(getArguments().getBundle("DialogText"));
        
        // Build view
        contentView = inflateLayout(getActivity(), R.layout.dialog_input_email);
        
        TextView info = contentView.findViewById(R.id.email_info_txt);
        // The info text is only made visible when a message is given; otherwise it keeps the
        // visibility set in the layout.
        if (!TextUtils.isEmpty(dialogText.message)) {
            info.setVisibility(View.VISIBLE);
            info.setText(dialogText.message);
        }
        
        final TextInputLayout inputLayout = contentView.findViewById(R.id.email_input_layout);
        EditText editText = inputLayout.getEditText();
        // Everything below needs the edit field, so a layout without one fails at once rather than
        // later.
        if (editText == null) {
            throw new IllegalStateException();
        }
        
        EmailAddress address = new EmailAddress(getArguments().getBundle(EmailAddress.TAG));
        if (!TextUtils.isEmpty(address.address)) {
            editText.append(address.toString());
        }
        
        // Submit on the keyboard action and clear the error when the text changes
        if (inputLayout.getEditText() != null) {
            inputLayout.getEditText().setOnEditorActionListener(this::onEditorAction);
            
            inputLayout.getEditText()
                    .addTextChangedListener(new SimpleTextWatcher() {
                        @Override
                        public final void beforeTextChanged(CharSequence charSequence,
                                                            int i,
                                                            int i1,
                                                            int i2)
                        {
                            // Clears any error shown by a failed submit as soon as the user starts
                            // editing again.
                            inputLayout.setErrorEnabled(false);
                        }
                    });
        }
    
        // The positive listener is null here because onDialogReady replaces the button's click
        // handling, which keeps the dialog open when validation fails.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(dialogText.title)
                .setView(contentView)
                .setPositiveButton(dialogText.positiveText, null)
                .setNegativeButton(dialogText.negativeText, this::onNegativeClick);

        // Back presses and outside touches go to onCancel, which reports RESULT_CANCELED.
        setCancelable(true);
        return dialog.create();
    }
    
    private void onNegativeClick(DialogInterface dialog, int which) {
        // Calls the base onCancel directly, so a negative tap sends the same RESULT_CANCELED
        // intent with the return bundle.
        super.onCancel(getDialog()); // Reuse existing logic
    }
    
    private void onSubmitClicked(View view) {
        submit();
    }
    
    @Override
    protected final void onDialogReady(Dialog dialog) {
        // The positive button submits; the dialog is only dismissed after a valid submit
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(this::onSubmitClicked);
    }
    
    private boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Only the submit action is consumed; it counts as handled even when the address turns out
        // to be invalid.
        if (Locales.isSubmitAction(actionId)) {
            submit();
            return true;
        }
        return false;
    }
    
    /**
     * Checks whether the input field has valid contents before returning the result to the target
     * fragment.
     */
    private void submit() {
        Editable email = ((EditText) getDialog().findViewById(R.id.email_edit)).getText();
        // Accepts without validation only when empty input is allowed and the field is empty: with
        // allowEmpty true, "" returns "", and with allowEmpty false, "" goes to the validator.
        boolean valid = getArguments().getBoolean("allowEmptyField") && TextUtils.isEmpty(email);
        
        if (valid || org.apache.commons.validator.routines.EmailValidator.getInstance().isValid(email.toString())) {
            Intent result = resultIntent();
            result.putExtra("resultEmail", email.toString());
            getTargetFragment()
                    .onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
            dismiss();
        } else {
            // Show the error text in the input field
            final TextInputLayout layout = (TextInputLayout) getDialog().findViewById(R.id.email_input_layout);
            layout.setError(getString(R.string.invalid_email_address));
        }
    }
    
    @Override
    protected final EditText findInputField() {
        // Focus and the visible keyboard apply only when Locales.isLargeScreen with 3.6 is true;
        // otherwise null makes the base class hide the keyboard.
        return Locales.isLargeScreen(getActivity(), 3.6) ? contentView.findViewById(R.id.email_edit) : null;
    }
    
    /**
     * Set in createDialog and null until then, so findInputField must not run earlier.
     */
    private View contentView;
}
