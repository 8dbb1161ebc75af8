package no.calvadex.mobile.viewmodel;

import no.calvadex.mobile.model.payment2.PurchaseOrder;

/**
 * Holds a purchase order for use as a data binding variable.
 */
public final class ModelBinding extends androidx.databinding.BaseObservable {

    public PurchaseOrder model;

    public ModelBinding(final PurchaseOrder model) {
        this.model = model;
    }
}
