/*
 * Binds stop rows from a database cursor into card items, each showing the highlighted stop name
 * with a county and zone label beneath it. The row icon shows whether the stop has a position fix,
 * was used before, or neither. A tap goes from StopViewHolder.onClick through the private listener
 * to notifyStopClick. That method builds a StopZone from the current cursor at that position and
 * passes it to the caller's OnStopClickListener. Card margins and divider visibility are set per
 * row through inherited helpers that read the same cursor.
 */
package no.calvadex.mobile.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.zone.StopZone;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.view.module.LocationRow;

public final class StopAdapter extends HighlightCursorAdapter {
    /**
     * One per StopAdapter, set by its constructor: clicks from this adapter's StopViewHolders
     * reach this adapter's listener.
     */
    private final OnItemClickListener listener;
    /**
     * Corner radius in pixels, from Locales.dpToPx(context, 2) in the constructor, applied to
     * every card as it is created.
     */
    private final int cardRadius;

    @Override
    public final void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        StopViewHolder stopViewHolder = (StopViewHolder) viewHolder;

        stopViewHolder.locationRow.setLabel(highlight(StopZone.getStopName(cursor)));

        String countyName = StopZone.getCountyName(cursor);
        String zoneName = StopZone.getZoneName(cursor);
        stopViewHolder.locationRow.setSubLabel(StopZone.formatLabel(context, countyName, zoneName));

        // A non-null time_of_fix marks a stop with a position fix, and a last_used of 0 means it
        // was never used; when both apply, the position icon wins.
        boolean hasLastKnownPosition = null != cursor.getString(cursor.getColumnIndex("time_of_fix"));
        boolean hasLastUsed = 0 != cursor.getLong(cursor.getColumnIndex("last_used"));

        if (hasLastKnownPosition) {
            stopViewHolder.locationRow.setIcon(LocationRow.LocationIcon.CURRENT_LOCATION_GRAY);
        } else if (hasLastUsed) {
            stopViewHolder.locationRow.setIcon(LocationRow.LocationIcon.HISTORY_GRAY);
        } else {
            // With neither a fix nor a last use, the row shows no icon at all.
            stopViewHolder.locationRow.setIconVisibility(false);
        }

        applyMargins(stopViewHolder.cardParams, cursor);
        setDividerVisibility(stopViewHolder.divider, cursor);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, LocationRow v);
    }

    public interface OnStopClickListener {
        void onStopClick(StopZone stopZone, @Nullable LocationRow row);
    }

    public StopAdapter(Context context, OnStopClickListener stopListener) {
        super(1, context);
        cardRadius = Locales.dpToPx(context, 2);
        // The lambda captures stopListener, so holders need only pass a position; the cursor is
        // read when the click happens, not when the row was bound.
        listener = (position, row) -> notifyStopClick(stopListener, position, row);
    }

    private void notifyStopClick(OnStopClickListener stopListener, int position, @Nullable LocationRow row) {
        // The field is read once into a local, so the null check and the StopZone construction
        // both use the same cursor.
        Cursor cursor = this.cursor;
        if (cursor != null) {
            stopListener.onStopClick(new StopZone(cursor, position), row);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stop_adapter_item, parent, false);

        CardView card = v.findViewById(R.id.card);
        card.setRadius(cardRadius);

        return new StopViewHolder(v);
    }

    final class StopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final LocationRow locationRow;
        private final ViewGroup.MarginLayoutParams cardParams;
        private final View divider;

        private StopViewHolder(View v) {
            super(v);
            locationRow = v.findViewById(R.id.location_grp);
            // The card's layout params are kept per holder and passed to applyMargins on every
            // bind.
            cardParams = (ViewGroup.MarginLayoutParams) v.findViewById(R.id.card).getLayoutParams();
            divider = v.findViewById(R.id.item_divider);
            // Only the location row takes clicks, which is why onClick can cast its view argument
            // to LocationRow.
            locationRow.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the list is changing;
            // such a click is dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onItemClick(position, (LocationRow) v);
        }
    }


}
