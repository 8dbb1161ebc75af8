/*
 * Wraps one RecyclerView item view, keeping the given view in a package-visible field.
 */
package no.calvadex.mobile.activity.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class BasicViewHolder extends RecyclerView.ViewHolder {
    final View itemView;

    public BasicViewHolder(View view) {
        super(view);
        itemView = view;
    }
}
