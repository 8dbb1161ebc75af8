package no.calvadex.mobile.model;

import android.view.View;

import no.calvadex.mobile.model.room.PurchaseWrapper;

/**
 * View which represents a purchase row and can show if it is checked
 */
public interface PurchaseRow {
    void setChecked(CheckState state);

    PurchaseWrapper getPurchase();

    /**
     * The panel view itself, for callers that hold the row by this interface.
     */
    View getViewInstance();

    /**
     * HIDDEN means picking is inactive and no check state is shown.
     */
    public static enum CheckState {
        CHECKED,
        UNCHECKED,
        HIDDEN;

        private CheckState() {
        }
    }
}
