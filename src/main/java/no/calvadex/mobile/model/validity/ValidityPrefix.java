package no.calvadex.mobile.model.validity;

import no.akt.aktbillett.R;
import no.calvadex.mobile.purchase.NewPurchaseDetails;

/**
 * The word starting a zone label, e.g. "Valid in".
 */
public enum ValidityPrefix {
  VALID_IN(R.string.valid_in_cap),
  FROM(R.string.for_cap),
  /**
   * 0 means no prefix; buildZoneLabel then uses an empty string.
   */
  EMPTY(0);

  /**
   * The id of the Android resource string, or 0 if none.
   * Example: `@string/valid_in_cap`
   */
  int textResId;

  ValidityPrefix(int textResId) {
    this.textResId = textResId;
  }

  /**
   * Fetches the ValidityPrefix for the given [ticket].
   * - If the ticket is associated with another ticket: FROM
   * - If not: VALID_IN
   */
  public static ValidityPrefix forTicket(NewPurchaseDetails ticket) {
    // Any associated ticket, whatever its state, gives FROM.
    if (ticket.associatedTicket != null) {
      return FROM;
    } else {
      return VALID_IN;
    }
  }

}
