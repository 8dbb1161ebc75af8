package no.calvadex.mobile.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;

/**
 * A {@link ConfirmDialog} whose positive and negative buttons are both tinted with the secondary
 * colour.
 */
public final class SimpleTextDialog extends ConfirmDialog {
    public static final SimpleDialogFactory FACTORY = new SimpleDialogFactory();
    
//======================================= Overridden/Implemented Methods =======================================
    @Override
    protected final void tintButtons(Button btnPos, Button btnNeg, Button btnExt) {
        // The base call runs first, so positive and negative end up with the secondary colour
        // while the neutral button keeps the colour the base sets.
        super.tintButtons(btnPos, btnNeg, btnExt);
        if (btnPos != null) {
            btnPos.setTextColor(
                    ConfirmDialog.themedContext(
                            (Activity) getActivity()).getColor(R.color.secondary_flat));
        }
        if (btnNeg != null) {
            btnNeg.setTextColor(ConfirmDialog.themedContext(
                    (Activity) getActivity()).getColor(R.color.secondary_flat));
        }
    }
    
    /**
     * Factory class for creating instances of {@code SimpleTextDialog}.
     */
    public static final class SimpleDialogFactory {
        private SimpleDialogFactory() {}
        
        /**
         * Creates a {@code SimpleTextDialog} with provided text entities.
         * 
         *
         * @param text The text to show on the dialog
         *
         * @return The created dialog instance
         *
         */
        public static ConfirmDialog create(DialogText text) {
            // Uses the same "DialogText" key that ConfirmDialog.createDialog reads, so the
            // inherited dialog building works unchanged.
            Bundle args = new Bundle();
            args.putBundle("DialogText", text.toBundle());
            
            // The tag used by showFor will be this class's name, so ConfirmDialog.findIn does not
            // find this dialog.
            SimpleTextDialog dialog = new SimpleTextDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }
    
    public Map<Integer, View> views = new LinkedHashMap<>();
    
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Views held in the map are dropped with the view hierarchy, so they are not kept past
        // onDestroyView.
        views.clear();
    }
}
