package no.calvadex.mobile.model;

import kotlin.jvm.internal.Intrinsics;

import android.view.ActionMode;

import no.calvadex.mobile.db.dao.TicketQueries;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.model.pickup.PickupCodeFilter;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.viewmodel.CheckedPurchasesViewModel;

/**
 * Sets the check state of a {@link PurchaseRow} based on the state of {@link CheckedPurchasesViewModel}.
 * 
 * <p>This class also manages the purchase query for a {@link PickPurchasesHandler.Source}, the action mode title etc.</p>
 */
public final class PickPurchasesHandler {

    private static final String TAG = PickPurchasesHandler.class.getName();
    public static final Companion Companion = new Companion();
    public final CheckedPurchasesViewModel pickPurchasesModel;
    public ActionMode actionMode;
    public PurchaseQuery purchaseQuery;

    /**
     * Checks if PickPurchases is active
     * 
     * @return true if picking of purchases is active
     */
    public final boolean isActive() {
        // Picking mode exists exactly as long as an action mode is held.
        return this.actionMode != null;
    }

    /**
     * Returns HIDDEN while picking is inactive, so rows show no check box outside picking mode.
     */
    public final PurchaseRow.CheckState getCheckState(PurchaseWrapper purchase) {
        Intrinsics.checkNotNullParameter(purchase, "purchase");
        if (!this.isActive()) {
            return PurchaseRow.CheckState.HIDDEN;
        } else {
            return (PurchaseRow.CheckState) (this.pickPurchasesModel.checkedPurchases.contains(purchase) ? PurchaseRow.CheckState.CHECKED
                    : PurchaseRow.CheckState.UNCHECKED);
        }
    }

    /**
     * Toggle check of given purchase
     * 
     * @param purchase to toggle
     * @param panel to update
     */
    public final void toggle(PurchaseWrapper purchase, PurchaseRow panel) {
        Intrinsics.checkNotNullParameter(purchase, "purchase");
        Intrinsics.checkNotNullParameter(panel, "panel");
        // The state lives in the view model, so checks made here are visible to everything sharing
        // that model.
        if (this.pickPurchasesModel.checkedPurchases.contains(purchase)) {
            this.pickPurchasesModel.checkedPurchases.remove(purchase);
        } else {
            this.pickPurchasesModel.checkedPurchases.add(purchase);
        }

        panel.setChecked(this.getCheckState(purchase));
        // The title and the action mode menu follow the new count. Without a running action mode
        // only the row is updated.
        this.updateTitle();
        if (this.actionMode == null) {
            return;
        }
        actionMode.invalidate();
    }

    /** The names the ticket list uses: the current pick, its query, toggling, menu refresh. */
    public final Selection getSelection() {
        return new Selection(pickPurchasesModel.selectedPurchase, pickPurchasesModel.checkedPurchases);
    }

    public final PurchaseQuery getListQuery() {
        return purchaseQuery;
    }

    public final void toggleSelection(PurchaseWrapper purchase, PurchaseRow panel) {
        toggle(purchase, panel);
    }

    public final void invalidateActionMode() {
        updateTitle();
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    /** The source of the pick and the checked purchases (the view model's live list). */
    public static final class Selection {
        public final Source source;
        public final java.util.List<PurchaseWrapper> items;

        Selection(Source source, java.util.List<PurchaseWrapper> items) {
            this.source = source;
            this.items = items;
        }
    }

    /**
     * Update title of the action mode
     */
    public final void updateTitle() {
        if (this.actionMode == null) {
            return;
        }
        // With no selection the title is empty; otherwise it shows the count, e.g. three checked
        // purchases give "3".
        actionMode.setTitle((CharSequence) (this.pickPurchasesModel.checkedPurchases.isEmpty() ? ""
                : String.valueOf(this.pickPurchasesModel.checkedPurchases.size())));
    }

    /**
     * Set source of the purchase list and build its query
     */
    public final PurchaseQuery setSource(PickPurchasesHandler.Source source) {
        PurchaseQuery qr;
        // The source is stored in the view model before the query is built.
        pickPurchasesModel.selectedPurchase = source;
        qr = new PurchaseQuery();
        if (source == PickPurchasesHandler.Source.SUGGESTIONS) {
            qr.setIncludeExpired(true);
        } else if (source == PickPurchasesHandler.Source.INVALID) {
            qr.setTicketTypes(new TicketDisplayStatus[]{TicketDisplayStatus.INVALID});
            qr.setZones(new PickupCodeFilter[]{PickupCodeFilter.INVALID});
        } else {
            qr.setShowHidden(true);
            qr.setActiveOnly(true);
        }

        purchaseQuery = qr;
        Logger.logInfo(TAG, "Source of purchase list has been updated (PurchaseDbQuery)");
        return purchaseQuery;
    }

    /**
     * Clear out selection
     */
    public final void reset() {
        // Resets the source to null, which selects the default query, and then ends picking mode
        // and drops all checks.
        this.setSource((PickPurchasesHandler.Source) null);
        if (actionMode != null) {
            actionMode.finish();
        }
        // The field is cleared explicitly, so isActive is false from here on.
        actionMode = (ActionMode) null;
        this.pickPurchasesModel.checkedPurchases.clear();
    }

    public PickPurchasesHandler(CheckedPurchasesViewModel pickPurchasesModel) {
        Intrinsics.checkNotNullParameter(pickPurchasesModel, "pickPurchasesModel");
        this.pickPurchasesModel = pickPurchasesModel;
        // Builds the query from the source already held in the view model.
        purchaseQuery = setSource(pickPurchasesModel.selectedPurchase);
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Types of purchases that this class can pick
     */
    public enum Source {
        SUGGESTIONS(TicketQueries.PurchaseGroup.SUGGESTIONS), INVALID(TicketQueries.PurchaseGroup.PURCHASE_INVALID);

        private final TicketQueries.PurchaseGroup group;

        Source(TicketQueries.PurchaseGroup group) {
            this.group = group;
        }


    }
}
