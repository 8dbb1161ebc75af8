/*
 * Holds purchase-list rows that may contain a ticket summary, a purchase suggestion or a pickup
 * code panel. The constructor connects whichever of these panels the inflated view contains to
 * this holder's click and long-click handlers. Both handlers report the adapter position, the view
 * and this holder to the PurchaseAdapter listener. bindTicket fills the ticket panel for a given
 * time and check state.
 */
package no.calvadex.mobile.activity.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.PurchaseRow;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.view.module.PickupCodeSummaryPanel;
import no.calvadex.mobile.view.module.PurchaseSuggestionPanel;
import no.calvadex.mobile.view.module.TicketSummaryPanel;

public class SummaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    final View rootView;

    private final PurchaseAdapter.PurchaseClickListener clickListener;

    public final void bindTicket(TicketWrapper tw, long now, PurchaseRow.CheckState checked) {
        TicketSummaryPanel panel = rootView.findViewById(R.id.ticket_summary_pnl);
        if (panel == null) {
            return;
        }

        // The third argument is true only when this holder is a PurchaseViewHolder subclass.
        panel.bind(tw, now, (this instanceof PurchaseViewHolder));
        panel.setVisibility(View.VISIBLE);
        panel.setChecked(checked);
    }

    @Override
    public void onClick(View view) {
        // During a pending layout getAdapterPosition returns NO_POSITION (-1), and that value
        // reaches the listener as it is.
        clickListener.onPurchaseClick(getAdapterPosition(), view, this);
    }

    @Override
    public boolean onLongClick(View view) {
        // The listener's result tells the view whether the long press was consumed.
        return clickListener.onPurchaseLongClick(getAdapterPosition(), view, this);
    }

    public SummaryViewHolder(View view, PurchaseAdapter.PurchaseClickListener onPurchaseClickListener) {
        super(view);
        rootView = view;
        clickListener = onPurchaseClickListener;

        // Each lookup is null-checked because a row layout may contain only some of these panels.
        TicketSummaryPanel ticketPanel = view.findViewById(R.id.ticket_summary_pnl);
        if (ticketPanel != null) {
            ticketPanel.setOnClickListener(this);
        }
        TicketSummaryPanel ticketLongPanel = rootView.findViewById(R.id.ticket_summary_pnl);
        if (ticketLongPanel != null) {
            ticketLongPanel.setOnLongClickListener(this);
        }
        TicketSummaryPanel inspectionPanel = rootView.findViewById(R.id.ticket_summary_pnl);
        if (inspectionPanel != null) {
            // Inspection taps on the ticket panel also come into this holder's onClick.
            inspectionPanel.setInspectionClickListener(this);
        }
        PurchaseSuggestionPanel suggestionPanel = rootView.findViewById(R.id.purchase_suggestion_pnl);
        if (suggestionPanel != null) {
            suggestionPanel.setOnClickListener(this);
        }
        PurchaseSuggestionPanel suggestionLongPanel = rootView.findViewById(R.id.purchase_suggestion_pnl);
        if (suggestionLongPanel != null) {
            suggestionLongPanel.setOnLongClickListener(this);
        }
        PickupCodeSummaryPanel pickupPanel = rootView.findViewById(R.id.pickup_code_summary_pnl);
        if (pickupPanel != null) {
            pickupPanel.setOnClickListener(this);
        }
        PickupCodeSummaryPanel pickupLongPanel = rootView.findViewById(R.id.pickup_code_summary_pnl);
        // Returning here only ends the constructor, since attaching this listener is its last
        // step.
        if (pickupLongPanel == null) {
            return;
        }
        pickupLongPanel.setOnLongClickListener(this);
    }

}
