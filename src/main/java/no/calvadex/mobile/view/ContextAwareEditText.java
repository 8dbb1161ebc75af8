package no.calvadex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An extension of {@link EditText} that lets a registered callback handle text context
 * menu items before the default handling.
 */
public class ContextAwareEditText extends AppCompatEditText {
    private TextContextMenuItemCallback menuItemCallback;

    public ContextAwareEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setContextMenuItemClickCallback(TextContextMenuItemCallback callback) {
        this.menuItemCallback = callback;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // With no callback, every item gets the default handling.
        if (menuItemCallback == null) {
            return super.onTextContextMenuItem(id);
        }

        // The callback sees the item first; the default handling runs only when it returns false.
        boolean consumed = menuItemCallback.onTextContextMenuItem(id);
        if (consumed) {
            return true;
        }
        return super.onTextContextMenuItem(id);
    }
}
