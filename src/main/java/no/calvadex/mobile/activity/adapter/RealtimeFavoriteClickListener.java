/*
 * Callback for a tapped favorite row, receiving the tapped view and its holder.
 */
package no.calvadex.mobile.activity.adapter;

import android.view.View;

public abstract class RealtimeFavoriteClickListener {

  public abstract void onRealtimeFavoriteClick(View view, RealtimeFavoriteViewHolder realtimeFavoriteViewHolder);
}
