/*
 * Compares RealtimeSituation rows for DiffUtil, treating two entries as the same situation when
 * their situation numbers are equal, so an updated situation keeps its row instead of being
 * removed and inserted again.
 */
package no.calvadex.mobile.activity.adapter;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.realtime.RealtimeSituation;

public final class RealtimeSituationDiffCallback extends DiffUtil.ItemCallback {

  @Override
  public final boolean areItemsTheSame(Object obj, Object obj2) {
    RealtimeSituation realtimeSituation = (RealtimeSituation) obj;
    RealtimeSituation realtimeSituation2 = (RealtimeSituation) obj2;
    // Two situations that both have a null number also count as the same item.
    return Intrinsics.areEqual((Object) realtimeSituation.situationNumber, (Object) realtimeSituation2.situationNumber);
  }

  @Override
  public final boolean areContentsTheSame(Object obj, Object obj2) {
    RealtimeSituation realtimeSituation = (RealtimeSituation) obj;
    RealtimeSituation realtimeSituation2 = (RealtimeSituation) obj2;
    // Contents match only when the situations are equal, so changes to other fields cause a
    // rebind.
    return Intrinsics.areEqual((Object) realtimeSituation, (Object) realtimeSituation2);
  }

}
