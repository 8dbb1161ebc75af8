package no.calvadex.mobile.model;

import android.os.Bundle;

import no.calvadex.mobile.cloudbackup.BasePreferences;

public class EmailAddress extends BasePreferences implements BundleSerializable {

  public static final String TAG = EmailAddress.class.getName();

  /** The extra under which a registered address comes back as a bundle. */
  public static final String BUNDLE_KEY = TAG;
  public static final String KEY = TAG;
  public static final String EXTRA_NAME = TAG;

  public final String address;

  public EmailAddress(String address) {
    // A null address stays null so that isNull can tell it apart from an empty one. Other
    // addresses are trimmed.
    if (address == null) {
      this.address = null;
    } else {
      this.address = address.trim();
    }
  }

  /**
   * An empty address.
   */
  public static EmailAddress empty() {
    return new EmailAddress("");
  }

  /** The registration screen's name for empty. */
  public static EmailAddress newEmptyInstance() {
    return empty();
  }

  public EmailAddress(Bundle in) {
    // A missing or null "ea" reads as "", so a null address turns into an empty one after a Bundle
    // round trip.
    this.address = in.getString("ea", "");
  }

  /** True for a null or empty address. */
  public final boolean isEmpty() {
    return address == null || address.isEmpty();
  }

  public final boolean isNull() {
    return address == null;
  }

  /**
   * The address, or an empty string if it is null.
   */
  @Override
  public String toString() {
    return address == null ? "" : address;
  }

  /** The registration screen's name for toBundle. */
  public final Bundle createBundle() {
    return toBundle();
  }

  @Override
  public final Bundle toBundle() {
    Bundle bun = new Bundle();
    bun.putString("ea", address);

    return bun;
  }
}
