/*
 * Turns a ticket's validity state and times into a StatusLabel of a localized prefix and a time
 * text, measured against a current time that the caller passes in. buildTicketLabel works from a
 * single ticket's ValidStatus with style 1 (compact) or style 3 (with dates). buildGroupLabel
 * works from a group's TicketDisplayStatus and its source ticket's activation and expiration, and
 * it always uses style 2. Both delegate to validLabel, expiresLabel and expiredLabel, which choose
 * strings by the whole-day difference from DateUtils and then by style. Same-day gaps go through
 * remainingTimeText and formatDuration. All methods are static and keep no state.
 */
package no.calvadex.mobile.model.status;

import android.content.Context;

import no.akt.aktbillett.R;
import no.calvadex.inspection.model.InspectionTicket;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.ticket2.SourceTicket;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.model.ticket2.ValidStatus;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.DateUtils;
import no.calvadex.mobile.util.Logger;

public class TicketStatusLabels {
  private static final String TAG = TicketStatusLabels.class.getName();

  /**
   * Writes a status label for the given ticket
   * I.e. "Valid in 3 days", or "Valid tomorrow", or "Tomorrow 10:31"
   */
  public static StatusLabel buildTicketLabel(Context context, long nowMillis, TicketWrapper ticket, boolean compact) {
    // 1: compact, 2: ticket group, 3: with dates
    int style = compact ? 1 : 3;
    // The status is evaluated at nowMillis, so the same ticket yields different labels once the
    // clock passes its start or its expiry.
    ValidStatus status = ticket.getStatus(nowMillis);

    switch (status) {
      // Pending tickets are measured from their creation time, so the label says when the ticket
      // becomes valid relative to now.
      case PENDING: {
        // Starts valid at the specified date. "Valid" | "Tomorrow 10:00"
        return validLabel(context, nowMillis, ticket.getCreatedMs(), style);
      }
      case VALID: {
        // Valid now, expires at the specified date
        if (ticket.getExpiryMs() == 0L) {
          String label = context.getString(R.string.tvt_validates);
          String timeString = DateFormats.formatDateAndTime(ticket.getCreatedMs(), context);
          return new StatusLabel(label, timeString);
        } else {
          return expiresLabel(context, nowMillis, ticket.getExpiryMs(), style);
        }
      }
      case CANCELLED: {
        // Cancelled. "Cancelled" | "Today 10:00"
        long used = ticket.getFirstUseMs();
        int days = DateUtils.instance.daysBetween(used, nowMillis);

        switch (days) {
          case 0: {
            String label = context.getString(R.string.tvt_cancelled);
            String useTime = DateFormats.formatTimeOnly(used, context);
            return new StatusLabel(label, useTime);
          }
          case 1: {
            String label = context.getString(R.string.tvt_cancelled_yesterday);
            String useTime = DateFormats.formatTimeOnly(used, context);
            return new StatusLabel(label, useTime);
          }
          default: {
            String label = context.getString(R.string.tvt_cancelled);
            String date = DateFormats.formatDateNoTime(used, context);
            return new StatusLabel(label, date);
          }
        }
      }
      case RECONSTRUCTED: {
        // Reconstructed. "Reconstructed" | "Today 10:00"
        long last = ticket.getLastUseMs();
        int days = DateUtils.instance.daysBetween(last, nowMillis);

        switch (days) {
          case 0: {
            String label = context.getString(R.string.tvt_reconstructed);
            String time = DateFormats.formatTimeOnly(last, context);
            return new StatusLabel(label, time);
          }
          case 1: {
            String label = context.getString(R.string.tvt_reconstructed_yesterday);
            String time = DateFormats.formatTimeOnly(last, context);
            return new StatusLabel(label, time);
          }
          default: {
            String label = context.getString(R.string.tvt_reconstructed);
            String time = DateFormats.formatDateNoTime(last, context);
            return new StatusLabel(label, time);
          }
        }
      }
      case EXPIRED: {
        // Expired. "Expired" | "Today 10:21"
        return expiredLabel(context, nowMillis, ticket.getExpiryMs(), style);
      }
      default: {
        // Any other ValidStatus value is logged and gets an empty label, whose toString is the
        // empty text.
        String tag = TAG;
        Logger.logDebug(tag, "TicketStatus not implemented");
        return new StatusLabel("", "");
      }
    }
  }

  /**
   * Get label for the display status of the given ticket group
   */
  public static StatusLabel buildGroupLabel(Context context, long currentTimeMillis, SourceTicket ticketGroup) {
    // The display status is evaluated at the caller's time. The source ticket's activation and
    // expiration then supply the dates for the chosen branch.
    TicketDisplayStatus status = ticketGroup.getDisplayStatus(currentTimeMillis);

    InspectionTicket sourceTicket = ticketGroup.source;

    switch (status) {
      case NOT_ACTIVATED:
        // The prefix is empty, so toString yields only the not-activated text, with no leading
        // space.
        return new StatusLabel("", context.getString(R.string.not_activated));

      case BEFORE_VALID: {
        // activation and expiration are compared with null, so they are nullable boxed values. If
        // the value a state needs is null, the label is the placeholder "-" instead of unboxing a
        // null.
        if (sourceTicket.activation == null) {
          String tag = TAG;
          Logger.logDebug(tag, "Illegal TicketGroup state. Unknown activation.");
          return new StatusLabel("", "-");
        } else {
          // Starts valid at the specified date
          return validLabel(context, currentTimeMillis, sourceTicket.activation, 2);
        }
      }

      case VALID: {
        if (sourceTicket.expiration == null) {
          String tag = TAG;
          Logger.logDebug(tag, "Illegal TicketGroup state. Unknown expiration.");
          return new StatusLabel("", "-");
        } else {
          // Valid now, expires at the specified date
          return expiresLabel(context, currentTimeMillis, sourceTicket.expiration, 2);
        }
      }

      default: {
        // Any remaining status is shown as expired when an expiration is known. Without one, the
        // group falls back to the not-activated text.
        if (sourceTicket.expiration != null) {
          // Expired
          return expiredLabel(context, currentTimeMillis, sourceTicket.expiration, 2);
        } else {
          return new StatusLabel("", context.getString(R.string.not_activated));
        }
      }
    }
  }

  ///////////// Private Helpers /////////////

  private static StatusLabel expiredLabel(Context context, long nowMillis, long expirationMillis, int style) {
    // The days run from the expiry to now, which is the reverse of the other helpers, so 0 means
    // it expired today and 1 means it expired yesterday.
    int days = DateUtils.instance.daysBetween(expirationMillis, nowMillis);
    switch (days) {
      case 0: {
        // Today: styles 1 and 2 show only the clock time, and style 3 adds the date.
        if (style == 1 || style == 2) {
          String expired = context.getString(R.string.tvt_expired);
          String timeStr = DateFormats.formatTimeOnly(expirationMillis, context);

          return new StatusLabel(expired, timeStr);
        } else {
          String expired = context.getString(R.string.tvt_expired);
          String formatDateAndTime = DateFormats.formatDateAndTime(expirationMillis, context);

          return new StatusLabel(expired, formatDateAndTime);
        }
      }
      case 1: {
        // Yesterday: styles 1 and 2 use their own "yesterday" string with the time, while style 3
        // keeps the plain expired prefix with the full date and time.
        if (style == 1 || style == 2) {
          String yesterday = context.getString(R.string.tvt_expired_yesterday);
          String timeStr = DateFormats.formatTimeOnly(expirationMillis, context);

          return new StatusLabel(yesterday, timeStr);
        } else {
          String expired = context.getString(R.string.tvt_expired);
          String formatDateAndTime = DateFormats.formatDateAndTime(expirationMillis, context);

          return new StatusLabel(expired, formatDateAndTime);
        }
      }
      default: {
        // Older expiries: style 1 keeps only the date, and styles 2 and 3 show the date and the
        // time.
        if (style != 1) {
          String expired = context.getString(R.string.tvt_expired);
          String formatDateAndTime = DateFormats.formatDateAndTime(expirationMillis, context);

          return new StatusLabel(expired, formatDateAndTime);
        } else {
          String expired = context.getString(R.string.tvt_expired);
          String formatDateAndTime = DateFormats.formatDateNoTime(expirationMillis, context);

          return new StatusLabel(expired, formatDateAndTime);
        }
      }
    }
  }

  /**
   * Get label for a ticket that becomes valid at the given time
   */
  private static StatusLabel validLabel(Context context, long nowMillis, long validMillis, int style) {
    // The arguments are now and then validMillis, so the difference counts forward to the start
    // day.
    int dateDiff = DateUtils.instance.daysBetween(nowMillis, validMillis);
    switch (dateDiff) {
      case 0: {
        // Today
        if (style == 1 || style == 2) {
          String validIn = context.getString(R.string.tvt_valid_in);
          String times = remainingTimeText(nowMillis, validMillis, context).toString();

          return new StatusLabel(validIn, times);
        } else {
          String valid = context.getString(R.string.tvt_valid);
          String time = DateFormats.formatTimeOnly(validMillis, context);

          return new StatusLabel(valid, time);
        }
      }
      case 1: {
        // Tomorrow
        if (style == 1 || style == 2) {
          String tomorrow = context.getString(R.string.tvt_valid_tomorrow);
          String time = DateFormats.formatTimeOnly(validMillis, context);

          return new StatusLabel(tomorrow, time);
        } else {
          String valid = context.getString(R.string.tvt_valid);
          String date = DateFormats.formatDateAndTime(validMillis, context);

          return new StatusLabel(valid, date);
        }
      }
      default: {
        // Later days
        if (style != 1) {
          if (style != 2) {
            String valid = context.getString(R.string.tvt_valid);
            String date = DateFormats.formatDateAndTime(validMillis, context);
            return new StatusLabel(valid, date);
          } else {
            String validIn = context.getString(R.string.tvt_valid_in);
            // The plural is looked up by quantity with no format arguments, so the number is
            // prepended here.
            String days = dateDiff + " " + context.getResources().getQuantityString(R.plurals.days, dateDiff);

            String activation = activationSuffix(context, validMillis).toString();

            return new StatusLabel(validIn, days + " " + activation);
          }
        } else {
          String validIn = context.getString(R.string.tvt_valid_in);
          String days = dateDiff + " " + context.getResources().getQuantityString(R.plurals.days, dateDiff);

          return new StatusLabel(validIn, days);
        }
      }
    }
  }

  /**
   * Get label for a ticket that expires at the given time
   */
  private static StatusLabel expiresLabel(Context context, long nowMillis, long expiresMillis, int style) {
    // The day difference from now forward to the expiry picks today, tomorrow or later, and then
    // the style picks the format.
    int days = DateUtils.instance.daysBetween(nowMillis, expiresMillis);
    switch (days) {
      case 0: {
        // Today
        switch (style) {
          // Compact style gives a bare countdown with an empty prefix.
          case 1: {
            String times = remainingTimeText(nowMillis, expiresMillis, context).toString();
            return new StatusLabel("", times);
          }

          case 2: {
            String expiresIn = context.getString(R.string.tvt_expires_in);
            String times = remainingTimeText(nowMillis, expiresMillis, context).toString();

            return new StatusLabel(expiresIn, times);
          }

          // Style 3, like any style value other than 1 and 2, shows only the expiry time today.
          default: {
            String time = DateFormats.formatTimeOnly(expiresMillis, context);
            return new StatusLabel("", time);
          }
        }
      }

      case 1: {
        // Tomorrow
        switch (style) {
          case 1: {
            String tomorrow = context.getString(R.string.tomorrow_cap);
            String time = DateFormats.formatTimeOnly(expiresMillis, context);

            return new StatusLabel(tomorrow, time);
          }
          case 2: {
            String tomorrow = context.getString(R.string.tvt_expires_tomorrow);
            String time = DateFormats.formatTimeOnly(expiresMillis, context);

            return new StatusLabel(tomorrow, time);
          }
          default: {
            String date = DateFormats.formatDateAndTime(expiresMillis, context);
            return new StatusLabel("", date);
          }
        }
      }

      default: {
        switch (style) {
          case 1: {
            // Number of days
            String daysText = days + " " + context.getResources().getQuantityString(R.plurals.days, days);
            return new StatusLabel("", daysText);
          }
          // Style 2 appends the expiry date and time in parentheses after the day count.
          case 2: {
            String expiresIn = context.getString(R.string.tvt_expires_in);
            String daysText = days + " " + context.getResources().getQuantityString(R.plurals.days, days);
            String activation = activationSuffix(context, expiresMillis).toString();

            return new StatusLabel(expiresIn, daysText + " " + activation);
          }
          default: {
            String formatDateAndTime = DateFormats.formatDateAndTime(expiresMillis, context);
            return new StatusLabel("", formatDateAndTime);
          }
        }
      }
    }
  }

  /**
   * Hours and minutes until a target time, within a day
   * Shows at least 1 minute when less than a minute remains
   */
  private static StringBuilder remainingTimeText(long from, long to, Context context) {
    // Milliseconds become whole seconds, wrapped to one day. A gap of 5,400,000 ms is 5400 s,
    // which gives 1 hour and 30 minutes. A 25-hour gap would wrap to 1 hour, but callers reach
    // this only when the day difference is 0.
    long secondsUntil = (to - from) / 1000 % (60 * 60 * 24);
    int hoursUntil = (int)(secondsUntil / 3600);
    int minutesUntil = (int)((secondsUntil % 3600) / 60);

    // Show minimum 1 minute
    int totalMin = hoursUntil + minutesUntil;
    // The sum is zero only when both parts are zero, that is when less than a minute remains. For
    // example, 30 s gives 0 h and 0 min, so the minute is forced to 1 and the text is not empty.
    if (totalMin == 0) {
      minutesUntil = 1;
    }

    return formatDuration(hoursUntil, minutesUntil, context);
  }

  /**
   * Hours use the x_hours plural, with h passed as both the quantity and the format argument.
   * Minutes are the number plus the short unit. A zero part is left out.
   */
  private static StringBuilder formatDuration(int h, int m, Context context) {
    StringBuilder output = new StringBuilder();
    if (h > 0) {
      output.append(context.getResources().getQuantityString(R.plurals.x_hours, h, h));
      output.append(" ");
    }
    if (m != 0) {
      output.append(m);
      output.append(" ");
      output.append(context.getString(R.string.minutes_short));
    }
    return output;
  }

  /**
   * Wraps the formatted date and time in parentheses for the style 2 day-count labels.
   */
  private static CharSequence activationSuffix(Context context, long validFrom) {
    return "(" + DateFormats.formatDateAndTime(validFrom, context) + ")";
  }
}
