/*
 * Reads fields of a wrapped InspectionTicket to answer the TicketModel queries used for display.
 * getStatus maps the inspection result category through the TicketTypeMap lookup table, and
 * getDisplayStatus converts that result through TicketDisplayStatus. getValidTime2 passes this
 * object to TicketStatusLabels. getZoneInfo builds localized zone text from the from, to and via
 * zones and the radius.
 */
package no.calvadex.mobile.model.ticket2;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import no.akt.aktbillett.R;
import no.calvadex.inspection.model.InspectionResult;
import no.calvadex.inspection.model.InspectionTicket;
import no.calvadex.inspection.model.TicketProfile;
import no.calvadex.mobile.model.status.StatusLabel;
import no.calvadex.mobile.model.status.TicketStatusLabels;
import no.calvadex.mobile.model.validity.ZoneLabel;
import no.calvadex.mobile.util.Locales;

/**
 * Adapts an inspection InspectionTicket to TicketModel. Status comes from the inspection result, so nowMs
 * does not affect it.
 */
public final class SourceTicket implements TicketModel {

  public final InspectionTicket source;

  public SourceTicket(InspectionTicket source) {
    Intrinsics.checkNotNullParameter(source, "source");
    this.source = source;
  }

  @Override
  public final CharSequence formatZones(String separator) {
    Intrinsics.checkNotNullParameter(separator, "separator");

    StringBuilder stringBuilder = new StringBuilder();
    boolean firstZone = true;

    for (TicketProfile profile : this.source.profiles) {
      // Profiles with a count of zero or less, or with an empty description, are skipped. For
      // example, (2, "Adult") and (1, "Child") give "2 adult, 1 child".
      if (profile.count > 0 && !TextUtils.isEmpty(profile.description)) {
        if (firstZone) {
          firstZone = false;
        } else {
          stringBuilder.append(", ");
        }
        stringBuilder.append(profile.count).append(" ");
        stringBuilder.append(profile.description.toLowerCase(Locales.NO_LOCALE));
      }
    }

    String joined = stringBuilder.toString();
    // An empty join becomes null here, and both null and blank text fall back to "-".
    joined = TextUtils.isEmpty(joined) ? null : joined;

    String string = "-";

    if (joined != null) {
      // XOR with true negates isBlank, so only non-blank text is kept.
      String string1 = kotlin.text.StringsKt.isBlank((CharSequence) joined) ^ true ? joined : null;
      if (string1 != null) {
        string = string1;
      }
    }
    return string;
  }

  @Override
  public final ValidStatus getStatus(long nowMs) {
    int code = this.source.inspectionResult.category();
    // The category is a 1-based index into the table: category k reads typeOrdinals[k-1], and 0
    // skips the table. Slots left at 0 and the value -1 both reach the default branch. A category
    // larger than the table length throws ArrayIndexOutOfBoundsException.
    switch (code == 0 ? -1 : TicketTypeMap.typeOrdinals[code - 1]) {
      case 1:
      case 2:
        return ValidStatus.VALID;
      // This case is the value stored for ResultCode.GONE.
      case 3:
        return ValidStatus.NOT_ACIVATED;
      case 4:
        return ValidStatus.EXPIRED;
      default:
        return ValidStatus.EXPIRED;
    }
  }

  /** The travel card view's name for getDisplayStatus. */
  public final TicketDisplayStatus displayStatus(long nowMs) {
    return getDisplayStatus(nowMs);
  }

  @Override
  public final TicketDisplayStatus getDisplayStatus(long nowMs) {
    TicketDisplayStatus.DisplayStatusFactory factory = TicketDisplayStatus.Companion;
    return TicketDisplayStatus.DisplayStatusFactory.fromValidStatus(this.getStatus(nowMs));
  }

  @Override
  public final String getDescription() {
    String description = this.source.productDescription;

    String noDescription = "";

    if (description == null) {
      return noDescription;
    }

    // Null and blank descriptions both become "".
    String result1 = kotlin.text.StringsKt.isBlank((CharSequence) description) ^ true ? description : null;

    if (result1 != null) {
      noDescription = result1;
    }

    return noDescription;
  }

  @Override
  public final StatusLabel getValidTime2(Context context, long nowMs) {
    Intrinsics.checkNotNullParameter(context, "context");
    StatusLabel statusLabel = TicketStatusLabels.buildGroupLabel(context, nowMs, this);
    // This throws if TicketStatusLabels returned null.
    Intrinsics.checkNotNullExpressionValue((Object) statusLabel, "getValidTime(context, nowMs, this)");
    return statusLabel;
  }

  @Override
  public final ZoneLabel getZoneInfo(Context context, boolean isCondensed) {
    Intrinsics.checkNotNullParameter(context, "context");
    // The first label is always empty; all the text goes into the second label.
    CharSequence firstLabel = "";
    Resources resources = context.getResources();
    InspectionTicket ticket = this.source;
    SpannableStringBuilder builder = new SpannableStringBuilder();

    // A fromZone id of 8 selects the all-zones text before any zone id is checked.
    if (ticket.fromZone != null && ticket.fromZone.zoneId == 8) {
      builder.append(resources.getString(R.string.valid_in_all_zones));
    } else if (ticket.fromZone != null && ticket.fromZone.name != null) {
      // The output is built as the singular zone word followed by the from-zone name. A to-zone is
      // appended only when its name differs, unknown-zone text is used when the to-zone has no
      // name, and a via zone is appended when it has a name.
      builder.append(resources.getString(R.string.ruter_zone_singular));
      builder.append(" ");
      builder.append(ticket.fromZone.name);
      if (ticket.toZone != null) {
        if (ticket.toZone.name == null) {
          builder.append(resources.getString(R.string.to_unknown_zone));
        } else if (!ticket.toZone.name.equals(ticket.fromZone.name)) {
          builder.append(resources.getString(R.string.to_zone)).append(ticket.toZone.name);
        }
      }
      if (ticket.viaZone != null && ticket.viaZone.name != null) {
        builder.append(resources.getString(R.string.via_zone))
            .append(ticket.viaZone.name);
      }
      // A radius is appended only above 1, so a radius of 1 adds nothing to a named zone.
      if (ticket.zoneRadius > 1) {
        builder.append(resources.getString(R.string.zone_radius))
            .append(String.valueOf(ticket.zoneRadius));
      }
    } else if (ticket.zoneRadius > 0) {
      // This branch is reached only without a named from-zone; any positive radius is shown with
      // the alternative radius text.
      builder.append(resources.getString(R.string.zone_radius2))
          .append(String.valueOf(ticket.zoneRadius));
    } else {
      builder.append(resources.getString(R.string.unknown_zone));
    }

    CharSequence secondLabel =
        (CharSequence) builder;
    return new ZoneLabel(firstLabel, secondLabel);
  }

  // Maps each result code to the branch taken in getStatus
  public static final class TicketTypeMap {
    /**
     * Each value is the case label getStatus switches on: 1 and 2 give VALID, 3 gives NOT_ACIVATED
     * and 4 gives EXPIRED.
     */
    public static final int[] typeOrdinals;

    static {
      // The table has one slot per ResultCode value, and every slot not set below stays 0.
      int[] mapping = new int[InspectionResult.ResultCode.values().length];
      mapping[InspectionResult.ResultCode.SUCCESS - 1] = 1;
      mapping[InspectionResult.ResultCode.UNKNOWN - 1] = 2;
      mapping[InspectionResult.ResultCode.GONE - 1] = 3;
      mapping[InspectionResult.ResultCode.ERROR - 1] = 4;
      typeOrdinals = mapping;
    }
  }

}
