package no.calvadex.mobile.activity.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import no.calvadex.mobile.db.dao.TicketQueries;
import no.calvadex.mobile.model.room.PurchaseWrapper;

public abstract class PurchaseAdapter<VH extends RecyclerView.w> extends androidx.h.h<PurchaseWrapper, VH> {
   /**
    * This timestamp is taken once when the adapter is built and is passed to rows as the current
    * time when they bind.
    */
   public long now = System.currentTimeMillis();
   private final SummaryActionListener purchaseListener;

   public abstract static class PurchaseClickListener {
      public abstract void onClick(int i, View view, SummaryViewHolder summaryViewHolder);

      public boolean onLongClick(int i, View view, SummaryViewHolder summaryViewHolder) {
         return false;
      }
   }

   // The view type is the group of the purchase
   @Override
   public int b(int i) {
      PurchaseWrapper purchaseWrapper = (PurchaseWrapper) a(i);
      Integer viewType = null;
      if (purchaseWrapper != null) {
         TicketQueries.PurchaseGroup groupSortKey = purchaseWrapper.groupSortKey();
         if (groupSortKey != null) {
            viewType = groupSortKey.order;
         }
      }
      // A missing row or group falls back to the undefined group's order, so every position gets a
      // view type.
      if (viewType == null) {
         return TicketQueries.PurchaseGroup.UNDEFINED.order;
      }
      return viewType;
   }

   public PurchaseAdapter(SummaryActionListener onPurchaseClickListener) {
      super(new PurchaseDiffCallback());
      this.purchaseListener = onPurchaseClickListener;
   }
}
