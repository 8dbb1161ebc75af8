/*
 * Feeds RecyclerView rows from a database Cursor. swapCursor installs a cursor, registers both
 * observers on it, reads its _id column and closes the cursor it replaces. getItemCount, getItemId
 * and onBindViewHolder position the current cursor and hand it to the subclass's bindView. The
 * dataValid flag is set by swapCursor and by the data-set observer, and it gates every read, so an
 * invalidated cursor reports zero rows. Filtering goes through CursorFilter, which calls runQuery
 * and swapCursor back on this adapter.
 */
package no.calvadex.mobile.activity.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Filterable, CursorFilter.FilterCallbacks {
   private CursorContentObserver contentObserver;
   private DataSetObserver dataSetObserver;
   protected CursorFilter filter;
   public Cursor cursor = null;
   /**
    * This flag is false until a non-null cursor is installed, and false again after the cursor is
    * invalidated; while it is false the adapter reports no items.
    */
   private boolean dataValid = false;
   /**
    * Holds -1 whenever no cursor is installed.
    */
   private int idColumn = -1;
   /**
    * When this is null, runQuery returns the current cursor, so filtering leaves the list as it
    * is.
    */
   public FilterQueryProvider queryProvider;

   public CursorRecyclerAdapter() {
      // The content observer creates its Handler on the constructing thread, so the adapter must
      // be built on a thread that has a Looper.
      this.contentObserver = new CursorContentObserver();
      this.dataSetObserver = new CursorDataObserver();
   }

   public abstract void bindView(VH holder, Cursor cursor);

   @Override
   public CharSequence convertToString(Cursor cursor) {
      CharSequence result;
      if (cursor == null) {
         result = "";
      } else {
         // This uses the cursor's own toString; HighlightCursorAdapter overrides it to give real
         // labels.
         result = cursor.toString();
      }

      return result;
   }

   @Override
   public final Cursor getCursor() {
      return this.cursor;
   }

   @Override
   public final int getItemCount() {
      int count;
      if (this.dataValid) {
         Cursor current = this.cursor;
         if (current != null) {
            count = current.getCount();
            return count;
         }
      }

      count = 0;
      return count;
   }

   @Override
   public final long getItemId(int position) {
      long id;
      if (this.dataValid) {
         Cursor current = this.cursor;
         // moveToPosition returns false for a position outside 0..count-1, and that yields id 0
         // instead of an exception.
         if (current != null && current.moveToPosition(position)) {
            id = this.cursor.getLong(this.idColumn);
            return id;
         }
      }

      id = 0L;
      return id;
   }

   @Override
   public Filter getFilter() {
      if (this.filter == null) {
         this.filter = new CursorFilter(this);
      }

      return this.filter;
   }

   @Override
   public final void onBindViewHolder(VH holder, int position) {
      if (!this.dataValid) {
         // Binding without a valid cursor is treated as an error rather than as an empty bind.
         throw new IllegalStateException("this should only be called when the cursor is valid");
      } else {
         Cursor current = this.cursor;
         if (current != null && current.moveToPosition(position)) {
            this.bindView(holder, this.cursor);
         } else {
            StringBuilder message = new StringBuilder("couldn't move cursor to position ");
            message.append(position);
            throw new IllegalStateException(message.toString());
         }
      }
   }

   @Override
   public final Cursor runQuery(CharSequence constraint) {
      Cursor result;
      if (this.queryProvider != null) {
         result = this.queryProvider.runQuery(constraint);
      } else {
         result = this.cursor;
      }

      return result;
   }

   @Override
   public final void swapCursor(Cursor newCursor) {
      Cursor oldCursor;
      // Swapping in the same cursor does nothing, and because oldCursor stays null, nothing is
      // closed.
      if (newCursor == this.cursor) {
         oldCursor = null;
      } else {
         oldCursor = this.cursor;
         if (oldCursor != null) {
            CursorContentObserver oldContentObserver = this.contentObserver;
            if (oldContentObserver != null) {
               oldCursor.unregisterContentObserver(oldContentObserver);
            }

            DataSetObserver oldDataSetObserver = this.dataSetObserver;
            if (oldDataSetObserver != null) {
               oldCursor.unregisterDataSetObserver(oldDataSetObserver);
            }
         }

         // The count is taken before the field changes, so the removal below covers the rows that
         // were shown; for example, swapping a 5-row cursor for null removes positions 0 to 4.
         int oldCount = this.getItemCount();
         this.cursor = newCursor;
         if (newCursor != null) {
            CursorContentObserver newContentObserver = this.contentObserver;
            if (newContentObserver != null) {
               newCursor.registerContentObserver(newContentObserver);
            }

            DataSetObserver newDataSetObserver = this.dataSetObserver;
            if (newDataSetObserver != null) {
               newCursor.registerDataSetObserver(newDataSetObserver);
            }

            // If the new cursor has no _id column this throws IllegalArgumentException, after the
            // cursor has already been assigned and observed.
            this.idColumn = newCursor.getColumnIndexOrThrow("_id");
            this.dataValid = true;
            this.notifyDataSetChanged();
         } else {
            this.idColumn = -1;
            this.dataValid = false;
            this.notifyItemRangeRemoved(0, oldCount);
         }
      }

      if (oldCursor != null) {
         // The replaced cursor was unregistered above and is closed here, so callers must not use
         // it after the swap.
         oldCursor.close();
      }

   }

   final class CursorContentObserver extends ContentObserver {
      public CursorContentObserver() {
         super(new Handler());
      }

      @Override
      public final boolean deliverSelfNotifications() {
         // The observer also receives changes made through this cursor itself.
         return true;
      }

      @Override
      public final void onChange(boolean selfChange) {
      }
   }

   final class CursorDataObserver extends DataSetObserver {
      private CursorDataObserver() {
      }

      @Override
      public final void onChanged() {
         // New data marks the cursor as usable again and rebinds every row.
         CursorRecyclerAdapter.this.dataValid = true;
         CursorRecyclerAdapter.this.notifyDataSetChanged();
      }

      @Override
      public final void onInvalidated() {
         CursorRecyclerAdapter<VH> adapter = CursorRecyclerAdapter.this;
         // The count is taken while dataValid is still true, because afterwards getItemCount would
         // report 0.
         int count = adapter.getItemCount();
         CursorRecyclerAdapter.this.dataValid = false;
         adapter.notifyItemRangeRemoved(0, count);
      }
   }
}
