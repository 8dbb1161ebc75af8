/*
 * Lists purchases for picking tickets, showing a group headline above the first purchase of each
 * group and a check control on the first row only. The first row's check state mirrors
 * CheckedTicketsViewModel.checkedOut. A click on that row that lands outside a ticket panel flips
 * the flag and reports onSelectionChanged. Other clicks go to onTicketClick or onPickupCodeClick,
 * chosen by the purchase type and by the panel found under the clicked view.
 */
package no.calvadex.mobile.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import no.calvadex.mobile.db.dao.TicketQueries;
import no.calvadex.mobile.model.PurchaseRow;
import no.calvadex.mobile.model.room.PickupCodeWrapper;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.akt.aktbillett.R;
import no.calvadex.mobile.view.module.PickupCodeSummaryPanel;
import no.calvadex.mobile.view.module.TicketSummaryPanel;
import no.calvadex.mobile.viewmodel.CheckedTicketsViewModel;

public final class PickedTicketsAdapter extends PurchaseAdapter {
   private final PurchaseClickListener selectionListener;
   final CheckedTicketsViewModel pickedTicketsViewModel;

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      // Every holder shares the single selectionListener built in the constructor.
      return new PurchaseViewHolder(viewGroup, this.selectionListener);
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
      PurchaseViewHolder purchaseViewHolder = (PurchaseViewHolder) holder;
      // Position 0 gets CHECKED or UNCHECKED from checkedOut, while any other position, for
      // example 3, gets HIDDEN.
      PurchaseRow.CheckState check = i != 0 ? PurchaseRow.CheckState.HIDDEN
              : pickedTicketsViewModel.checkedOut ? PurchaseRow.CheckState.CHECKED : PurchaseRow.CheckState.UNCHECKED;
      purchaseViewHolder.checked = check;
      switch (check) {
         case UNCHECKED:
            // 0 is View.VISIBLE and 8 is View.GONE.
            purchaseViewHolder.checkGroup.setVisibility(0);
            purchaseViewHolder.setChecked(false);
            break;
         case HIDDEN:
            purchaseViewHolder.checkGroup.setVisibility(8);
            break;
         case CHECKED:
            purchaseViewHolder.checkGroup.setVisibility(0);
            purchaseViewHolder.setChecked(true);
            break;
         default:
            break;
      }
      TicketQueries.PurchaseGroup previousGroup = null;
      // Position 0 has no previous item, so previousGroup stays null and its headline shows
      // whenever its group is set. Groups are compared by reference.
      PurchaseWrapper previousPurchase = i > 0 ? (PurchaseWrapper) getItem(i - 1) : null;
      PurchaseWrapper purchase = (PurchaseWrapper) getItem(i);
      // getItem returns null for a placeholder that the paged list has not loaded yet, and such a
      // row gets no headline or ticket binding.
      if (purchase != null) {
         if (previousPurchase != null) {
            previousGroup = previousPurchase.getGroupSortKey();
         }
         // A headline is shown above the first purchase of each group
         boolean showHeadline = previousGroup != purchase.getGroupSortKey();
         ((TextView) purchaseViewHolder.itemLayout.findViewById(R.id.headline_txt)).setVisibility(showHeadline ? 0 : 8);
         if (showHeadline) {
             TextView headline = (TextView) ((TextView) purchaseViewHolder.itemLayout.findViewById(R.id.headline_txt)).findViewById(R.id.headline_txt);
             TicketQueries.PurchaseGroup group = purchase.getGroupSortKey();
             Context context = purchaseViewHolder.context;
             headline.setText(group.getHeadline(context));
         }
         if (purchase instanceof TicketWrapper) {
            // A ticket row is CHECKED only when the view model's checkedTickets contains that
            // purchase; only TicketWrapper rows are bound here.
            purchaseViewHolder.bindTicket((TicketWrapper) purchase, this.now, pickedTicketsViewModel.checkedTickets.contains(purchase)
                    ? PurchaseRow.CheckState.CHECKED : PurchaseRow.CheckState.UNCHECKED);
         }
      }
   }

   /**
    * The checkedOut flag and checkedTickets live in the view model, so selection state is kept
    * outside the holders and survives rebinding.
    */
   public PickedTicketsAdapter(PurchaseListener purchaseListener, CheckedTicketsViewModel checkedTicketsViewModel) {
      super(purchaseListener);
      this.pickedTicketsViewModel = checkedTicketsViewModel;
      this.selectionListener = new PurchaseClickListener() {
         @Override
         public final void onPurchaseClick(int i, View view, SummaryViewHolder summaryViewHolder) {
            // The first row without a ticket panel toggles the selection of all tickets
            if (i == 0) {
               if (TicketSummaryPanel.PanelFinder.findPanel(view) == null) {
                  pickedTicketsViewModel.checkedOut = !pickedTicketsViewModel.checkedOut;
                  PurchaseViewHolder purchaseViewHolder;
                  // The check image is updated directly on the clicked holder instead of rebinding
                  // the row.
                  if (summaryViewHolder instanceof PurchaseViewHolder) {
                     purchaseViewHolder = (PurchaseViewHolder) summaryViewHolder;
                  } else {
                     purchaseViewHolder = null;
                  }
                  if (purchaseViewHolder != null) {
                     purchaseViewHolder.setChecked(pickedTicketsViewModel.checkedOut);
                  }
                  // Returning here stops the toggle click from also being handled as a purchase
                  // click.
                  purchaseListener.onSelectionChanged();
                  return;
               }
            }
            PurchaseWrapper purchase = (PurchaseWrapper) PickedTicketsAdapter.this.getItem(i);
            // The item is null when it is a placeholder.
            if (purchase == null) {
               return;
            }
            if (purchase instanceof TicketWrapper) {
               TicketSummaryPanel panel = TicketSummaryPanel.PanelFinder.findPanel(view);
               // A ticket click counts only if it landed on a TicketSummaryPanel.
               if (panel != null) {
                  purchaseListener.onTicketClick((TicketWrapper) purchase, panel);
               }
            }
            if (purchase instanceof PickupCodeWrapper) {
               // A pickup-code click needs a PickupCodeSummaryPanel under the view; otherwise it
               // is dropped.
               PickupCodeSummaryPanel panel = PickupCodeSummaryPanel.Companion.findPanel(view);
               if (panel == null) {
                  return;
               }
               purchaseListener.onPickupCodeClick((PickupCodeWrapper) purchase, panel);
            }
         }
      };
   }
}
