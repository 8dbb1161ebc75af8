package no.calvadex.mobile.model;

import kotlin.jvm.internal.Intrinsics;

/**
 * Push registration of this device, as sent to the server.
 */
public final class PushRegistration {
  public final String instanceId;
  public final boolean enabled;

  /**
   * This is the same for every registration and is not a constructor argument.
   */
  public final int channel = 109;

  public PushRegistration(String instanceId, boolean enabled) {
    Intrinsics.checkParameterIsNotNull(instanceId, "instanceId");
    this.instanceId = instanceId;
    this.enabled = enabled;
  }
}
