/*
 * Shows realtime favorites through ListAdapter, which diffs each submitted list with
 * RealtimeFavoriteDiffCallback. Each row's panel placement depends on whether the rows next to it
 * share its stop ID, so consecutive favorites for one stop are drawn as one group. Each holder
 * passes clicks straight to the listener given to the constructor. A FavoriteDecoration is added
 * when the adapter is attached to a RecyclerView and removed when it is detached.
 */
package no.calvadex.mobile.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;
import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.departure.decoration.FavoriteDecoration;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.view.module.RealtimeFavoritePanel;

public final class RealtimeFavoriteAdapter extends ListAdapter<RealtimeFavorite, RecyclerView.ViewHolder> {

    private final RealtimeFavoriteClickListener listener;
    /**
     * The same decoration instance is added and removed on each attach and detach, so it can be
     * found again for removal.
     */
    private final FavoriteDecoration decoration;

    public RealtimeFavoriteAdapter(RealtimeFavoriteClickListener listener) {
        super(new RealtimeFavoriteDiffCallback());
        this.listener = listener;
        decoration = new FavoriteDecoration();
    }

    /**
     * Returns null for positions outside the list instead of passing them straight to ListAdapter.
     */
    @Override
    public final RealtimeFavorite getItem(int position) {
        return getFavoriteOrNull(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View realtimeFavoriteItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.realtime_favorite_item, parent, false);
        return new RealtimeFavoriteViewHolder(realtimeFavoriteItem, listener);
    }

    private RealtimeFavorite getFavoriteOrNull(int position)
    {
        // Positions -1 and getItemCount() give null, which is what the neighbour lookups for the
        // first and last rows rely on.
        return (position >= 0 && position < super.getItemCount()) ? super.getItem(position) : null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left unbound.
        RealtimeFavoriteViewHolder favoriteHolder = holder instanceof RealtimeFavoriteViewHolder ? (RealtimeFavoriteViewHolder) holder : null;
        if (favoriteHolder == null) {
            return;
        }
        RealtimeFavorite currentFavorite = getFavoriteOrNull(position);
        if (currentFavorite == null) {
            return;
        }
        RealtimeFavorite current = getFavoriteOrNull(position);
        String currentStopId = current == null ? null : current.stopId;
        // Neighbour lookups at position minus one and plus one give null past either end, so the
        // first row's previous stop ID is null.
        RealtimeFavorite previous = getFavoriteOrNull(position - 1);
        String previousStopId = previous == null ? null : previous.stopId;
        RealtimeFavorite next = getFavoriteOrNull(position + 1);
        String nextStopId = next == null ? null : next.stopId;

        // For stops A, A, A, B the placements are TOP at 0 (previous null, next A), CENTER at 1,
        // BOTTOM at 2 (next B), and SINGLE at 3, where neither neighbour is B.
        RealtimeFavoriteViewHolder.bindPanel(favoriteHolder, currentFavorite,
        Intrinsics.areEqual((Object) previousStopId, (Object) currentStopId) && Intrinsics.areEqual((Object) nextStopId, (Object) currentStopId) ? RealtimeFavoritePanel.Placement.CENTER
        : !Intrinsics.areEqual((Object) previousStopId, (Object) currentStopId) && Intrinsics.areEqual((Object) nextStopId, (Object) currentStopId) ? RealtimeFavoritePanel.Placement.TOP
        : Intrinsics.areEqual((Object) previousStopId, (Object) currentStopId) && !Intrinsics.areEqual((Object) nextStopId, (Object) currentStopId) ? RealtimeFavoritePanel.Placement.BOTTOM
        : RealtimeFavoritePanel.Placement.SINGLE
        );

    }

    /** Shows the given favorites in place of the current list. */
    public final void setFavorites(java.util.List<RealtimeFavorite> favorites) {
        // ListAdapter diffs the new list against the old one on a background thread, then sends
        // only the resulting row changes.
        submitList(favorites);
    }

    public final RealtimeFavorite getFavorite(int position) {
        return getFavoriteOrNull(position);
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeItemDecoration(decoration);
    }
    
    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Paired with the removal on detach, so the decoration is never added twice to the same
        // RecyclerView.
        recyclerView.addItemDecoration(decoration);
    }
}
