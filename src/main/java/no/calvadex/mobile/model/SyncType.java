package no.calvadex.mobile.model;

import no.calvadex.mobile.util.PriceFormatter;

/**
 * Types of sync work.  Each type has its own range of ids.
 */
public enum SyncType {
  TICKET_SYNC (1),
  TICKET_NOTIFICATION (2),
  TICKET_ONGOING (3),
  DB_UPGRADE (4),
  PAYMENT_AGREEMENT_NOTIFICATION (5),
  SURVEY (6),
  ;

  public final int code;

  SyncType(int code) {
    this.code = code;
  }

  /**
   * Combines the type code with the given id (1-10 000 000) into one id.
   */
  public final int encodeId(Long transactionId) {
    // A Long that is null fails when it is unboxed here, before the range check.
    if (transactionId < 1 || transactionId > 10_000_000) {
      throw new IllegalArgumentException(transactionId + " is out of range");
    }

    // The ranges never overlap: each type covers code*10 000 000+1 up to (code+1)*10 000 000. For
    // example, TICKET_NOTIFICATION with id 42 gives 20 000 042.
    return code * 10_000_000 + PriceFormatter.toIntExact(transactionId);
  }
}
