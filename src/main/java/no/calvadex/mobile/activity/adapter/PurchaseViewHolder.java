/*
 * Holds one pick-tickets row inflated from contact_form_pick_tickets_item, keeping its context,
 * its layout and the check group that shows whether the row is selected. Clicks on the check group
 * are handed to the holder itself. setChecked swaps the check icon and tints the check group's
 * background to match.
 */
package no.calvadex.mobile.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.PurchaseRow;

public final class PurchaseViewHolder extends SummaryViewHolder {
   final Context context;
   PurchaseRow.CheckState checked;
   final View itemLayout;
   final ViewGroup checkGroup;

   public PurchaseViewHolder(ViewGroup viewGroup, PurchaseAdapter.PurchaseClickListener purchaseClickListener) {
      // The holder starts as HIDDEN and the adapter sets the real state on bind. The row is
      // inflated with attachToRoot false so that the RecyclerView attaches it.
      this(viewGroup, purchaseClickListener, PurchaseRow.CheckState.HIDDEN,
              LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_form_pick_tickets_item, viewGroup, false));
   }

   private PurchaseViewHolder(ViewGroup viewGroup, PurchaseAdapter.PurchaseClickListener purchaseClickListener,
                              PurchaseRow.CheckState checkedState, View view) {
      super(view, purchaseClickListener);
      this.checked = checkedState;
      this.itemLayout = view;
      this.context = viewGroup.getContext();
      // The check group must exist in the inflated layout, because it is dereferenced immediately.
      ViewGroup group = (ViewGroup) this.rootView.findViewById(R.id.ticket_not_received_grp);
      group.setOnClickListener((View.OnClickListener) this);
      this.checkGroup = group;
   }

   public final void setChecked(boolean isChecked) {
      ((ImageView) this.checkGroup.findViewById(R.id.checked_img)).setImageResource(isChecked ? R.drawable.ic_circle_checked : R.drawable.ic_circle_unchecked);
      // The background drawable is tinted in place, so its colour stays until setChecked is called
      // again.
      androidx.core.graphics.drawable.DrawableCompat.setTint(this.checkGroup.getBackground(),
              androidx.core.content.ContextCompat.getColor(this.context, isChecked ? R.color.background_selected : R.color.clickable_element_default));
   }
}
