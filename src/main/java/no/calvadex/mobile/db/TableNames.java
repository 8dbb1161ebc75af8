/*
 * Holds the log tag that DatabaseCallback.onCreate logs under and an array of table names.
 */
package no.calvadex.mobile.db;

public final class TableNames {
  public static final Companion companion = new Companion();
  private static final String TAG = TableNames.class.getName();
  /**
   * Twenty-one names: the fifteen tables DatabaseCallback.onCreate makes, then six it does not.
   */
  public static final String[] TABLE_NAMES = {"ruter_stops", "ruter_stops_history", "ruter_stops_nearby", "ruter_zones",
      "ruter_zones_history", "cache", "stbl", "payment_ref", "auto_renews", "product_templates", "products",
      "prices", "profiles", "profile_texts", "product_owners", "tickets", "tickets_data", "ticket_profiles",
      "pickup_codes", "pickup_code_profiles", "realtime_favorites"};

  public static final String getTAG() {
    return TAG;
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(byte b) {
      this();
    }
  }
}
