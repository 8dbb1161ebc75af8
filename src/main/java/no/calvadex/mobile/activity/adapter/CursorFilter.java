/*
 * Runs filter queries through callbacks supplied by the owning adapter and hands the resulting
 * cursor back to that adapter. performFiltering builds the results from runQuery, and Filter then
 * passes them to publishResults, which swaps them in.
 */
package no.calvadex.mobile.activity.adapter;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
   CursorFilter.FilterCallbacks callbacks;

   CursorFilter(CursorFilter.FilterCallbacks callbacks) {
      this.callbacks = callbacks;
   }

   @Override
   public CharSequence convertResultToString(Object result) {
      return this.callbacks.convertToString((Cursor) result);
   }

   @Override
   protected FilterResults performFiltering(CharSequence constraint) {
      Cursor cursor = this.callbacks.runQuery(constraint);
      FilterResults results = new FilterResults();
      // A null cursor yields a count of 0 and no values.
      if (cursor != null) {
         results.count = cursor.getCount();
         results.values = cursor;
      } else {
         results.count = 0;
         results.values = null;
      }

      return results;
   }

   @Override
   protected void publishResults(CharSequence constraint, FilterResults results) {
      Cursor current = this.callbacks.getCursor();
      // A null result, or the cursor already shown, leaves the adapter untouched, so this default
      // never clears the list and never swaps a cursor for itself.
      if (results.values != null && results.values != current) {
         this.callbacks.swapCursor((Cursor) results.values);
      }

   }

   interface FilterCallbacks {
      CharSequence convertToString(Cursor cursor);

      Cursor getCursor();

      Cursor runQuery(CharSequence constraint);

      void swapCursor(Cursor cursor);
   }
}
