/*
 * Tells DiffUtil how to compare RealtimeDeparture rows: two entries are the same departure when
 * their aimed departure times are equal, null-safely through Intrinsics.areEqual, and a row is
 * rebound unless the two departures are equal as a whole.
 */
package no.calvadex.mobile.activity.adapter;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.realtime.RealtimeDeparture;

public final class DepartureDiffCallback extends DiffUtil.ItemCallback {

  @Override
  public final boolean areItemsTheSame(Object obj, Object obj2) {
    RealtimeDeparture realtimeDeparture = (RealtimeDeparture) obj;
    RealtimeDeparture realtimeDeparture2 = (RealtimeDeparture) obj2;
    return Intrinsics.areEqual(realtimeDeparture.aimedDepartureTime, realtimeDeparture2.aimedDepartureTime);
  }

  @Override
  public final boolean areContentsTheSame(Object obj, Object obj2) {
    RealtimeDeparture realtimeDeparture = (RealtimeDeparture) obj;
    RealtimeDeparture realtimeDeparture2 = (RealtimeDeparture) obj2;
    return Intrinsics.areEqual(realtimeDeparture, realtimeDeparture2);
  }

}
