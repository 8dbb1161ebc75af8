/*
 * Keeps the list of checked purchases and the selected PickPurchasesHandler.Source in a ViewModel,
 * so they survive configuration changes for as long as the owner lives. The public no-arg
 * constructor, which the default ViewModel factory needs, chains through the byte-marker
 * constructor to start with a new empty ArrayList and no selection.
 */
package no.calvadex.mobile.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.model.PickPurchasesHandler;
import no.calvadex.mobile.model.room.PurchaseWrapper;

public final class CheckedPurchasesViewModel extends ViewModel {

    /**
     * The reference is final; callers change the list's contents in place.
     */
    public final List<PurchaseWrapper> checkedPurchases;

    public PickPurchasesHandler.Source selectedPurchase;

    private CheckedPurchasesViewModel(byte marker) {
        this(new ArrayList<PurchaseWrapper>());
    }

    private CheckedPurchasesViewModel(List<PurchaseWrapper> checkedPurchases) {
        this.checkedPurchases = checkedPurchases;
        selectedPurchase = null;
    }

    public CheckedPurchasesViewModel() {
        this((byte) 0);
    }
}
