/*
 * Base paged adapter for purchase lists. Items are PurchaseWrapper values compared by
 * PurchaseDiffCallback, each row's view type is the key of its purchase group, and now holds a
 * timestamp that subclasses pass on when binding.
 */
package no.calvadex.mobile.activity.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import no.calvadex.mobile.db.dao.TicketQueries;
import no.calvadex.mobile.model.room.PurchaseWrapper;

public abstract class PurchaseAdapter<VH extends RecyclerView.ViewHolder> extends androidx.paging.PagedListAdapter<PurchaseWrapper, VH> {
   /**
    * Starts at the time the adapter is constructed and is replaced by setLastUpdated.
    */
   public long now = System.currentTimeMillis();
   private final SummaryActionListener purchaseListener;

   /** The ticket list's name for {@link #now}: when the list was last handed to the adapter. */
   public final long getLastUpdated() {
      return now;
   }

   public final void setLastUpdated(long lastUpdated) {
      now = lastUpdated;
   }

   public abstract static class PurchaseClickListener {
      public abstract void onPurchaseClick(int i, View view, SummaryViewHolder summaryViewHolder);

      /**
       * The default returns false, meaning the long click is not handled.
       */
      public boolean onPurchaseLongClick(int i, View view, SummaryViewHolder summaryViewHolder) {
         return false;
      }
   }

   // The view type is the group of the purchase
   @Override
   public int getItemViewType(int i) {
      // A placeholder (null item) or a purchase without a group falls back to the key of
      // PurchaseGroup.UNDEFINED, so every position has a view type.
      PurchaseWrapper purchaseWrapper = (PurchaseWrapper) getItem(i);
      Integer viewType = null;
      if (purchaseWrapper != null) {
         TicketQueries.PurchaseGroup groupSortKey = purchaseWrapper.getGroupSortKey();
         if (groupSortKey != null) {
            viewType = groupSortKey.key;
         }
      }
      if (viewType == null) {
         return TicketQueries.PurchaseGroup.UNDEFINED.key;
      }
      return viewType;
   }

   public PurchaseWrapper getPurchase(int position) {
      // Returns null for a placeholder that has not loaded yet.
      return getItem(position);
   }

   public PurchaseAdapter(SummaryActionListener onPurchaseClickListener) {
      super(new PurchaseDiffCallback());
      this.purchaseListener = onPurchaseClickListener;
   }
}
