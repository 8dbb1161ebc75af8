/*
 * Declares the read-only view a ticket offers to display code: its description, zone labels,
 * status label, zone text and its status at a time given in milliseconds. TicketHelper evaluates
 * status at the current wall-clock time for either a TicketModel or a TicketWrapper.
 */
package no.calvadex.mobile.model.ticket2;

import android.content.Context;

import no.calvadex.mobile.model.status.StatusLabel;
import no.calvadex.mobile.model.validity.ZoneLabel;

public interface TicketModel {

  String getDescription();

  ZoneLabel getZoneInfo(Context context, boolean isCondensed);

  StatusLabel getValidTime2(Context context, long nowMs);

  CharSequence formatZones(String separator);

  ValidStatus getStatus(long nowMs);

  TicketDisplayStatus getDisplayStatus(long nowMs);

  final class TicketHelper {
    public static ValidStatus currentStatus(no.calvadex.mobile.model.room.TicketWrapper ticket) {
      return ticket.getStatus(System.currentTimeMillis());
    }

    public static ValidStatus currentStatus(TicketModel ticket) {
      return ticket.getStatus(System.currentTimeMillis());
    }
  }
}
