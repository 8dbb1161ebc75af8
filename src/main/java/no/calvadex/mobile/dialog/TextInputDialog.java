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

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.watcher.SimpleTextWatcher;
import no.calvadex.mobile.util.Locales;

/**
 * Shows a material text alert style message dialog featuring only a title, message and an input
 * field. This dialog shows no error messages.
 */
public class TextInputDialog extends BaseDialogFragment  {
//===================================== Constructors & Factory Methods =====================================
    /**
     * Constructs a new {@code TextInputDialog} from supplied arguments.
     *
     * @param content The content to show ({@code title}, {@code message}, {@code posBtn} and
     *                {@code negBtn} is used)
     * @param prefilledText Text to put in the edit field
     * @param notes Notice text to show under the edit field
     * @return TextInputDialog
     */
    public static TextInputDialog newInstance(DialogText content,
                                              CharSequence prefilledText,
                                              CharSequence notes)
    {
        Bundle args = new Bundle();
        args.putBundle("DialogText", content.toBundle());
        args.putCharSequence("prefilledText", prefilledText);
        args.putCharSequence("notes", notes);
        
        TextInputDialog dialog = new TextInputDialog();
        dialog.setArguments(args);
        return dialog;
    }
    
    
    @Override
    protected final Dialog createDialog(Bundle savedInstanceState) {
        DialogText dialogText = new DialogText(getArguments().getBundle("DialogText"));
        
        // Build view
        contentView = inflateLayout(getActivity(), R.layout.dialog_input_text);
        
        TextView msgTxt = contentView.findViewById(R.id.message_txt);
        msgTxt.setText(dialogText.message);
        
        // Add any prefilled text to the input field
        EditText editText = contentView.findViewById(R.id.input_edit);
        if (getArguments().getCharSequence("prefilledText") != null) {
            // The prefill is added before the watcher below is attached. During createDialog
            // getDialog() is still null, so the watcher must not fire on it.
            editText.append(getArguments().getCharSequence("prefilledText"));
        }
        
        CharSequence notes = getArguments().getCharSequence("notes");
        // Notes that are null or empty leave the notes view in its layout-defined visibility.
        if (!TextUtils.isEmpty(notes)) {
            TextView notesTxt = contentView.findViewById(R.id.notes_txt);
            notesTxt.setVisibility(View.VISIBLE);
            notesTxt.setText(notes);
        }
        
        // Submit on the keyboard action and enable the positive button only with input
        editText.setOnEditorActionListener(this::onEditorAction);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(hasInput());
            }
        });
        
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(dialogText.title)
                .setView(contentView)
                .setPositiveButton(dialogText.positiveText, null)
                .setNegativeButton(dialogText.negativeText, this::onNegativeClick);
        setCancelable(true);
        return dialog.create();
    }
    
    private void onNegativeClick(DialogInterface dialog, int which) {
        super.onCancel(getDialog()); // Reuse existing logic
    }
    
    @Override
    protected final void onDialogReady(Dialog dialog) {
        // The positive button submits; the dialog is only dismissed after a successful submit
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(this::onSubmitClicked);
    }
    
    private void onSubmitClicked(View view) {
        submit();
    }
    
    private boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Returning false when blank lets the keyboard handle the action in its default way.
        if (Locales.isSubmitAction(actionId) && hasInput()) {
            submit();
            return true;
        }
        return false;
    }
    
    /**
     * Whether the input field contains any non-blank text.
     * 
     *
     * @return True if the dialog's field contains text other than whitespace
     */
    /*package-private*/ final boolean hasInput() {
        Editable entered = ((EditText) getDialog().findViewById(R.id.input_edit)).getText();
        // Whitespace-only text such as "   " counts as no input.
        return !entered.toString().trim().isEmpty();
    }
    
    /** Returns the trimmed input to the target fragment as the result of this dialog. */
    private void submit() {
        // Guards the button path, which is not disabled until the text first changes.
        if (!hasInput()) {
            return;
        }
        
        Intent result = resultIntent();
        // Trimmed before returning, so "  abc " gives "abc".
        String entry = ((EditText) getDialog().findViewById(R.id.input_edit)).getText().toString().trim();
        result.putExtra("inputTextResult", entry);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
        dismiss();
    }
    
    @Override
    protected final EditText findInputField() {
        // Same rule as EmailInputDialog, with a threshold of 3 instead of 3.6.
        return Locales.isLargeScreen(getActivity(), 3) ? contentView.findViewById(R.id.input_edit) : null;
    }
    
    private View contentView;
}
