package no.calvadex.mobile.dialog;

import android.content.Context;
import android.os.Bundle;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.util.AlertInfo;

/**
 * Container for a title, description, and button texts for a dialog.
 */
public final class DialogText extends AlertInfo
                              implements BundleSerializable {
//=========================================== Local Constants ==========================================
    private static final String TAG_POSITIVE = "posBtn";
    /**
     * Bundle keys shared by toBundle and the Bundle constructor; changing either breaks reading
     * dialogs back from saved arguments.
     */
    private static final String TAG_NEGATIVE = "negBtn";
    
//===================================== Constructors & Factory Methods ====================================
    /**
     * Instantiate a DialogText based on resource IDs. The buttons default to "remove" and
     * "cancel".
     * 
     *
     * @param  context The context to be used when accessing resources
     * @param  titleID Resource for dialog title
     * @param  messageID Resource for dialog message
     */
    public DialogText(Context context, int titleID, int messageID) {
        // Goes to the superclass setters directly instead of this class's overrides, which behave
        // the same.
        super.setTitle(context.getString(titleID));
        super.setMessage(context.getString(messageID));
        
        // Default values
        positiveText = context.getString(R.string.remove);
        // Both buttons are always non-null after this constructor, unlike the no-argument one.
        negativeText = context.getString(R.string.cancel);
    }
    
    /**
     * Constructs a new instance.
     */
    public DialogText() {}
    
    /**
     * Copies the data from an AlertInfo into this dialog.
     * 
     *
     * @param  info The object to copy the data from
     */
    public DialogText(AlertInfo info) {
        // When info is a plain AlertInfo, both button texts stay null.
        super(info);
        
        if (info instanceof DialogText) {
            DialogText alert = (DialogText) info;
            positiveText = alert.positiveText;
            negativeText = alert.negativeText;
        }
    }
    
    public DialogText(Bundle bundle) {
        super(bundle);
        // A key missing from the bundle yields a null button text.
        positiveText = bundle.getCharSequence(TAG_POSITIVE);
        negativeText = bundle.getCharSequence(TAG_NEGATIVE);
    }
    
//======================================= Overridden/Implemented Methods ===================================
    @Override
    public final AlertInfo setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }
    
    @Override
    public final AlertInfo setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }
    
    /**
     * Same as setTitle but returns DialogText, so button fields can follow in a chain.
     */
    public final DialogText withTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }
    
    public final DialogText withMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }
    
    public final void copyFrom(AlertInfo other) {
        // Button texts already set here win; only null ones are taken from other.
        super.fillMissingFrom(other);
        if (other instanceof DialogText) {
            if (positiveText == null) {
                positiveText = ((DialogText) other).positiveText;
            }
            if (negativeText == null) {
                negativeText = ((DialogText) other).negativeText;
            }
        }
    }
    
    @Override
    public final Bundle toBundle() {
        Bundle bundle = super.toBundle();
        // Null button texts are stored as null and read back as null.
        bundle.putCharSequence(TAG_POSITIVE, positiveText);
        bundle.putCharSequence(TAG_NEGATIVE, negativeText);
        return bundle;
    }
    
    @Override
    public final String toString() {
        return super.toString() + "\nDialogText{" + "positiveText=" + positiveText + ", negativeText=" + negativeText
               + "}";
    }
    
//=========================================== Instance Variables ==========================================
    public CharSequence positiveText;
    public CharSequence negativeText;
    
}
