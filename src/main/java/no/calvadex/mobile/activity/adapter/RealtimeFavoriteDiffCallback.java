/*
 * Compares RealtimeFavorite rows for DiffUtil. The same favorite means equal stop ID, line ID and
 * destination, each compared null-safely. The contents are unchanged only when the favorites are
 * equal as a whole, so a change in any other field rebinds the row without treating it as a new
 * item.
 */
package no.calvadex.mobile.activity.adapter;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.room.RealtimeFavorite;

public final class RealtimeFavoriteDiffCallback extends DiffUtil.ItemCallback {

  @Override
  public final boolean areItemsTheSame(Object obj, Object obj2) {
    RealtimeFavorite realtimeFavorite = (RealtimeFavorite) obj;
    RealtimeFavorite realtimeFavorite2 = (RealtimeFavorite) obj2;
    return Intrinsics.areEqual((Object) realtimeFavorite.stopId, (Object) realtimeFavorite2.stopId) && Intrinsics.areEqual((Object) realtimeFavorite2.lineId, (Object) realtimeFavorite.lineId) && Intrinsics.areEqual((Object) realtimeFavorite2.destination, (Object) realtimeFavorite.destination);
  }

  @Override
  public final boolean areContentsTheSame(Object obj, Object obj2) {
    RealtimeFavorite realtimeFavorite = (RealtimeFavorite) obj;
    RealtimeFavorite realtimeFavorite2 = (RealtimeFavorite) obj2;
    return Intrinsics.areEqual(realtimeFavorite, realtimeFavorite2);
  }

}
