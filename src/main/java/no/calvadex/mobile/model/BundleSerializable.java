package no.calvadex.mobile.model;

import android.os.Bundle;

/**
 * Implemented by models that can be flattened to a {@link Bundle}.
 */
public interface BundleSerializable {

  /**
   * Each implementation chooses its own keys in this Bundle.
   */
  public Bundle toBundle();
}
