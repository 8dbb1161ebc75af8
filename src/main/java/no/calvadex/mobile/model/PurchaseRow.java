package no.calvadex.mobile.model;

import no.calvadex.mobile.model.room.PurchaseWrapper;

/**
 * View which represents a purchase row and can show if it is checked
 */
public interface PurchaseRow {
    void setChecked(CheckState state);

    PurchaseWrapper getPurchase();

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
