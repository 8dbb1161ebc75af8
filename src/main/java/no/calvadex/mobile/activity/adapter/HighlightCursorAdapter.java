/*
 * Extends the cursor adapter with helpers for search-result lists. A mode chosen at construction
 * decides how a row becomes filter text, and highlight bolds the typed filter text inside a label.
 * applyMargins and setDividerVisibility lay out the rows as one stacked card.
 */
package no.calvadex.mobile.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import no.calvadex.mobile.model.zone.StopZone;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.util.Locales;

public abstract class HighlightCursorAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter<VH> {
   private int mode;
   protected final Context context;
   protected final int dividerGap;
   private final int verticalMargin;
   public CharSequence filterText;
   private final int horizontalMargin;

   public HighlightCursorAdapter(int mode, Context context) {
      this.mode = mode;
      this.context = context;
      this.horizontalMargin = Locales.dpToPx(context, 8);
      this.verticalMargin = Locales.dpToPx(context, 4);
      this.dividerGap = Locales.dpToPx(context, 2);
   }

   @Override
   public final CharSequence convertToString(Cursor cursor) {
      int currentMode = this.mode;
      // Mode 1 takes its label from StopZone.getDisplayLabel and mode 2 from
      // ZoneOnly.getZoneLabel; any other mode falls back to the cursor's toString.
      if(currentMode != 1) {
         if(currentMode != 2) {
            return super.convertToString(cursor);
         } else {
            return ZoneOnly.getZoneLabel(cursor);
         }
      } else {
         return StopZone.getDisplayLabel(cursor);
      }
   }

   @Override
   public Filter getFilter() {
      if(this.filter == null) {
         this.filter = new CursorFilter(this) {
            @Override
            protected final void publishResults(CharSequence constraint, FilterResults results) {
               // Unlike the default in CursorFilter, every result is swapped in: a null result
               // closes and clears the current cursor, while the current cursor passed back is a
               // no-op.
               this.callbacks.swapCursor((Cursor) results.values);
            }
         };
      }

      return this.filter;
   }

   /**
    * The first row gets the vertical margin on top and the last row gets it at the bottom; inner
    * edges get a negative divider gap so neighbouring rows overlap. In a three-row list, row 0
    * gets (vertical, -gap), row 1 gets (-gap, -gap) and row 2 gets (-gap, vertical), and a single
    * row gets vertical on both sides.
    */
   protected final void applyMargins(ViewGroup.MarginLayoutParams params, Cursor cursor) {
      int top;
      if(cursor.isFirst()) {
         top = this.verticalMargin;
      } else {
         top = -this.dividerGap;
      }

      int bottom;
      if(cursor.isLast()) {
         bottom = this.verticalMargin;
      } else {
         bottom = -this.dividerGap;
      }

      int horizontal = this.horizontalMargin;
      params.setMargins(horizontal, top, horizontal, bottom);
   }

   // Bolds the first occurrence of the filter text
   protected final SpannableString highlight(String text) {
      SpannableString spannable = new SpannableString(text);
      if(!TextUtils.isEmpty(this.filterText)) {
         String query = this.filterText.toString();
         Locale locale = Locales.NO_LOCALE;
         // Both sides are lowercased with Locales.NO_LOCALE, so for "Oslo" the query "os" matches at
         // 0 and the first two characters are bolded.
         int start = text.toLowerCase(locale).indexOf(query.toLowerCase(Locales.NO_LOCALE));
         if(start != -1) {
            // StyleSpan(1) is Typeface.BOLD, and the span covers the query's length from the start
            // of the match.
            spannable.setSpan(new StyleSpan(1), start, query.length() + start, 33);
         }
      }

      return spannable;
   }

   protected static void setDividerVisibility(View view, Cursor cursor) {
      // 0 is VISIBLE and 8 is GONE, so every row except the last shows its divider.
      view.setVisibility(!cursor.isLast() ? 0 : 8);
   }
}
