/*
 * Shows zone search results from a cursor, with the zone name highlighted and an icon for how each
 * zone is known. A row click goes from ZoneViewHolder through itemClickListener to
 * notifyZoneClick. notifyZoneClick builds a ZoneOnly from the current cursor at that position and
 * passes it to the ZoneClickListener given to the constructor. Mode 2 is passed up, so filter text
 * comes from ZoneOnly.getZoneLabel.
 */
package no.calvadex.mobile.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.validity.ZoneText;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.view.module.LocationRow;

public final class ZoneAdapter extends HighlightCursorAdapter {
   /**
    * Each holder calls the listener set by the adapter that created it.
    */
   private final ZoneItemClickListener itemClickListener;

   final class ZoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private final LocationRow row;
      private final ViewGroup.MarginLayoutParams cardParams;
      private final View divider;

      @Override
      public final void onClick(View view) {
          // The position is resolved to a zone against the adapter's current cursor. A click while
          // the list is changing has no position and is dropped.
          int position = getAdapterPosition();
          if (position == RecyclerView.NO_POSITION) {
             return;
          }
          itemClickListener.onItemClick(position, (LocationRow) view);
      }

      private ZoneViewHolder(View view) {
          super(view);
          // The click listener sits on the LocationRow, so the view received in onClick is that
          // row and the cast to LocationRow holds.
          this.row = (LocationRow) view.findViewById(R.id.location_grp);
          this.cardParams = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.card).getLayoutParams();
          this.divider = view.findViewById(R.id.item_divider);
          this.row.setOnClickListener(this);
      }
   }

   public interface ZoneClickListener {
      void onZoneClick(ZoneOnly zoneOnly, LocationRow locationRow);
   }

   public interface ZoneItemClickListener {
      void onItemClick(int i, LocationRow locationRow);
   }

   private void notifyZoneClick(ZoneClickListener zoneClickListener, int i, LocationRow locationRow) {
       Cursor cursor = this.cursor;
       // When no cursor is installed, the click is dropped.
       if (cursor != null) {
           zoneClickListener.onZoneClick(new ZoneOnly(cursor, i), locationRow);
       }
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.zone_adapter_item, viewGroup, false);
      ((CardView) inflate.findViewById(R.id.card)).setRadius(this.dividerGap);
      return new ZoneViewHolder(inflate);
   }

   @Override
   public final void bindView(RecyclerView.ViewHolder wVar, Cursor cursor) {
      ZoneViewHolder zoneViewHolder = (ZoneViewHolder) wVar;
      SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
      // The formatted zone prefix comes first, followed by the zone name with any match of
      // filterText bolded.
      spannableStringBuilder.append(ZoneText.ZoneTextFormatter.formatZone(109, this.context, true, true, false, true));
      spannableStringBuilder.append(highlight(ZoneOnly.getZoneNameFromCursor(cursor)));
      zoneViewHolder.row.setLabel(spannableStringBuilder);
      String string = cursor.getString(cursor.getColumnIndex("time_of_fix"));
      boolean used = true;
      boolean hasFix = string != null;
      // A last_used value of 0 means the zone was never used; any other value counts as used.
      if (cursor.getLong(cursor.getColumnIndex("last_used")) == 0L) {
         used = false;
      }
      // A non-null time_of_fix wins over history, so a zone that has a fix and was also used shows
      // the current-location icon. A zone with neither hides the icon.
      if (hasFix) {
         zoneViewHolder.row.setIcon(LocationRow.LocationIcon.CURRENT_LOCATION_GRAY);
      } else if (used) {
         zoneViewHolder.row.setIcon(LocationRow.LocationIcon.HISTORY_GRAY);
      } else {
         zoneViewHolder.row.setIconVisibility(false);
      }
      applyMargins(zoneViewHolder.cardParams, cursor);
      setDividerVisibility(zoneViewHolder.divider, cursor);
   }

   public ZoneAdapter(Context context, ZoneClickListener zoneClickListener) {
      super(2, context);
      // The lambda keeps the caller's ZoneClickListener, while holders pass only the position and
      // the row.
      itemClickListener = (position, row) -> notifyZoneClick(zoneClickListener, position, row);
   }
}
