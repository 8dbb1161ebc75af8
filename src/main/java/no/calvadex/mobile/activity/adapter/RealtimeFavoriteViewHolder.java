/*
 * Holds one favorite row and binds a favorite to the panel inside it. The whole item view receives
 * taps, and each tap passes the view and this holder to the listener, which can read the position
 * from the holder.
 */
package no.calvadex.mobile.activity.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.view.module.RealtimeFavoritePanel;

public final class RealtimeFavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final View itemView;
    private final RealtimeFavoriteClickListener listener;

    public RealtimeFavoriteViewHolder(View view, RealtimeFavoriteClickListener onRealtimeFavoriteClickListener) {
        super(view);
        itemView = view;
        listener = onRealtimeFavoriteClickListener;
        view.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        // The holder position is read here but not passed to the listener.
        getAdapterPosition();
        listener.onRealtimeFavoriteClick(view, this);
    }

    public static void bindPanel(
        RealtimeFavoriteViewHolder viewHolder,
        RealtimeFavorite realtimeFavorite,
        RealtimeFavoritePanel.Placement placement
    ) {
        // The panel is looked up on every bind, and a layout without this panel leaves the row
        // unbound.
        RealtimeFavoritePanel panel = viewHolder.itemView.findViewById(R.id.realtime_favorite_pnl);
        if (panel == null) {
            return;
        }
        panel.bind(null, realtimeFavorite, placement, false, false, true);
    }
}
