/*
 * Enumerates four display states of a ticket, each carrying a headline string, a colour, a banner
 * drawable, a text colour and an SQL WHERE fragment. The nested factory folds the six ValidStatus
 * values into these four states, with cancelled, expired and reconstructed all becoming INVALID.
 */
package no.calvadex.mobile.model.ticket2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;

import no.akt.aktbillett.R;

public enum TicketDisplayStatus {
  /**
   * strftime('%s', 'now') is the current Unix time in seconds in SQLite, so valid_start and
   * valid_end must hold seconds. A valid_end of 0 means the ticket has no end.
   */
  BEFORE_VALID(
      R.string.ticket_headline_before_valid,
      R.color.pending,
      R.drawable.ticket_notification_item_banner_shape_before_valid,
      R.color.ticket_unused,
      " (valid_start > strftime('%s', 'now') AND cancelled=0 AND reconstructed=0) "),
  VALID(
      R.string.ticket_headline_valid,
      R.color.green,
      R.drawable.ticket_notification_item_banner_shape_valid,
      R.color.green,
      " (valid_start <= strftime('%s', 'now') AND (valid_end >= strftime('%s', 'now') OR valid_end=0) AND cancelled=0 AND reconstructed=0) "),
  INVALID(
      R.string.ticket_headline_invalid,
      R.color.red,
      R.drawable.ticket_notification_item_banner_shape_invalid,
      R.color.red,
      " ((valid_end < strftime('%s', 'now') AND valid_end !=0) OR cancelled!=0 OR reconstructed!=0) "),
  /**
   * NOT_ACTIVATED carries an empty SQL fragment.
   */
  NOT_ACTIVATED(
      R.string.not_activated,
      R.color.ticket_unused,
      R.drawable.ticket_notification_item_banner_shape_invalid,
      R.color.ticket_unused,
      "");

  public final int titleRes;

  public final int colorRes;

  public final int bannerRes;

  public final int textColorRes;

  public final String sqlCondition;

  TicketDisplayStatus(
      int titleRes,
      int colorRes,
      int bannerRes,
      int textColorRes,
      String sqlCondition) {
    this.titleRes = titleRes;
    this.colorRes = colorRes;
    this.bannerRes = bannerRes;
    this.textColorRes = textColorRes;
    this.sqlCondition = sqlCondition;
  }

  /**
   * fromValidStatus is static, so it can be called through this instance or through the class.
   */
  public static final DisplayStatusFactory Companion = new DisplayStatusFactory();

  public static final class DisplayStatusFactory {
    private DisplayStatusFactory() {
    }

    public static TicketDisplayStatus fromValidStatus(ValidStatus validStatus) {
      Intrinsics.checkNotNullParameter(validStatus, "validStatus");
      switch (validStatus) {
        case CANCELLED:
          return INVALID;
        case PENDING:
          return BEFORE_VALID;
        case VALID:
          return VALID;
        case EXPIRED:
          return INVALID;
        case RECONSTRUCTED:
          return INVALID;
        case NOT_ACIVATED:
          return NOT_ACTIVATED;
      }

      // This line is reached only for a ValidStatus constant that has no case above. Adding a
      // ValidStatus constant without a case here makes the method throw.
      throw new NoWhenBranchMatchedException();
    }
  }
}
