package no.calvadex.mobile.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.LifecycleDispatchFragment;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.util.Logger;

/**
 * Provides a starting point for the dialog fragments of this app.
 * <p>
 *     Results are delivered to the target fragment through its
 *     {@link Fragment#onActivityResult(int, int, Intent)} method.
 */
public abstract class BaseDialogFragment extends LifecycleDispatchFragment
        implements ContextManagerProvider {
    /**
     * Convenience for quickly creating a themed context for UI elements. The theme is defined in
     * the global styles available to the application.
     * 
     *
     * @param  activity The activity whose context is to be themed
     * @return A context with the dialog theme applied
     */
    protected static Context themedContext(Activity activity) {
        // Each call wraps the activity in a new context; nothing is cached, so every inflate and
        // colour lookup gets its own themed wrapper.
        return new ContextThemeWrapper(activity, R.style.RuterDialogTheme);
    }
    
    protected static View inflateLayout(Activity activity, int layoutRes) {
        // With a null root the attributes on the layout's root element are not applied against a
        // parent; the view is only attached when the dialog is given it.
        return LayoutInflater.from(themedContext(activity)).inflate(layoutRes, null);
    }
    
    /**
     * Name of the dialog subclass. Can be used by other elements for identification and searching.
     * 
     *
     * @param  clazz The dialog class to get the name of
     * @return Name
     */
    protected static String nameOf(Class<? extends BaseDialogFragment> clazz) {
        // Same value that showFor uses as the fragment tag, so a dialog is found by its exact
        // runtime class only. A subclass shown through showFor is not found under its superclass's
        // name.
        return clazz.getName();
    }
    
    
    /**
     * Always the base class name, even when a subclass logs.
     */
    private final String logTag = BaseDialogFragment.class.getName();
    
    
//======================================= Overridden/Implemented Methods =======================================
    @Override
    public androidx.loader.app.LoaderManager getManager() {
        return getLoaderManager();
    }
    
    /**
     * Sets the target fragment and shows the dialog in the target's parent fragment manager.
     * Failures to show the dialog are logged.
     */
    public void showFor(Fragment targetFragment, int requestCode) {
        // The target must be set before show, so that cancel and result callbacks always have a
        // fragment to report to.
        setTargetFragment(targetFragment, requestCode);
        
        try {
            // The tag is the concrete class name, which the findIn methods of each subclass search
            // for.
            show(targetFragment.getParentFragmentManager(), getClass().getName());
        } catch (Exception e) {
            Logger.logThrowable(logTag, "Could not show dialog", e);
        }
    }
    
    /** The ticket list's name for {@link #showFor(Fragment, int)}. */
    public void show(Fragment targetFragment, int requestCode) {
        showFor(targetFragment, requestCode);
    }

    /** The ticket list's name for {@link #withReturnBundle(Bundle)}. */
    public final BaseDialogFragment withArguments(Bundle data) {
        return withReturnBundle(data);
    }

    /**
     * Same as {@link #showFor(Fragment, int)}: the result comes back to the target fragment's
     * onActivityResult with the request code.
     */
    public final void showForResult(Fragment targetFragment, int requestCode) {
        showFor(targetFragment, requestCode);
    }
    
    /**
     * Adds the provided bundle to this dialog's arguments. The bundle is included in the result
     * intent sent back to the target fragment.
     *
     * @param  data The data to return ({@code null} is allowed)
     * @return Self reference
     */
    public final BaseDialogFragment withReturnBundle(Bundle data) {
        // Arguments must already exist; every factory method here sets them before returning. The
        // key is shared with resultIntent.
        getArguments().putBundle("returnPackage", data);
        return this;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        Fragment target = getTargetFragment();
        // Cancel reports RESULT_CANCELED together with the stored return bundle, so the target can
        // tell which request was cancelled.
        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, resultIntent());
    }
    
    /**
     * Creates an intent to send as the result, carrying the bundle stored through
     * {@link #withReturnBundle(Bundle)} as an extra.
     *
     * @return An intent to be sent back to the target fragment
     */
    public final Intent resultIntent() {
        Intent i = new Intent();
        // A missing return bundle is stored as a null extra; the target receives the intent either
        // way.
        i.putExtra("returnPackage", getArguments().getBundle("returnPackage"));
        return i;
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createDialog(savedInstanceState);
        // The listener is attached before the dialog is returned, so onDialogReady runs on every
        // show.
        dialog.setOnShowListener(this::onDialogShow);
    
        // Must run after createDialog, because subclasses look the field up in the view built
        // there.
        EditText inputTxt = findInputField();
        if (inputTxt != null) {
            inputTxt.requestFocus();
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            // Without an input field the keyboard is kept hidden rather than left to the window
            // default.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    
        return dialog;
    }
    
    /**
     * Creates the dialog, similar to a standard {@code onCreateDialog()} method implementation
     * excluding the "super" call.
     *
     * @param  savedInstanceState State to create from
     * @return A loaded dialog
     */
    protected abstract Dialog createDialog(Bundle savedInstanceState);
    
    /**
     * Finds the primary input field of the dialog, {@code null} if no field exists. A subclass
     * should override this method if its dialog has an edit field. The returned field is focused
     * and the soft keyboard is shown.
     *
     * @return Dialog input field ({@code null} if there is no direct input from the user in the
     * dialog)
     */
    protected EditText findInputField() {
        return null;
    }
    
    /**
     * Event called when the dialog is shown.
     * 
     *
     * @param  dialog The shown dialog
     */
    protected void onDialogReady(Dialog dialog) {}
    
    /**
     * Tints the provided buttons.
     * 
     *
     * @param  btnPos Positive button
     * @param  btnNeg Negative button
     * @param  btnExt Neutral button
     */
    protected void tintButtons(Button btnPos, Button btnNeg, Button btnExt) {
        if (btnPos != null) {
            btnPos.setTextColor(themedContext(getActivity())
                                        .getColor(R.color.secondary_flat));
        }
        if (btnNeg != null) {
            btnNeg.setTextColor(themedContext(getActivity())
                                        .getColor(R.color.text_dialog_neg_btn));
        }
        if (btnExt != null) {
            btnExt.setTextColor(themedContext(getActivity())
                                        .getColor(R.color.text_dialog_neg_btn));
        }
    }
    
    private void onDialogShow(DialogInterface dialog) {
        // The show callback can arrive after the fragment is detached, when getActivity would be
        // null in tintButtons.
        if (!isAdded()) {
            return;
        }
    
        onDialogReady((Dialog) dialog);
        if (dialog instanceof AlertDialog) {
            // Date and time pickers extend the framework AlertDialog but keep their own button
            // colours.
            if (!(dialog instanceof DatePickerDialog) && !(dialog instanceof TimePickerDialog)) {
                AlertDialog alert = (AlertDialog) dialog;
                // For framework dialogs only the negative button is tinted; the positive and
                // neutral buttons keep the theme colour.
                tintButtons(null, alert.getButton(AlertDialog.BUTTON_NEGATIVE), null);
            }
        } else if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) dialog;
            // AppCompat dialogs get all three buttons tinted, and any of them may be null.
            tintButtons(alert.getButton(AlertDialog.BUTTON_POSITIVE),
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE),
                        alert.getButton(AlertDialog.BUTTON_NEUTRAL));
        }
    }
}
