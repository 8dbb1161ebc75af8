/*
 * A BaseSelection made through its byte constructor with zero.
 */
package no.calvadex.mobile.model;

public final class DefaultModel extends BaseSelection {

  public DefaultModel() {
    super((byte) 0);
  }
}
