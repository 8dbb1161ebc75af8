/*
 * Immutable pair of a timestamp and a nullable boxed index.
 */
package no.calvadex.mobile.model;

public final class TimestampedOrder
{
  public final Integer index;
  public final long timestamp;
  
  public TimestampedOrder(long timestamp, Integer index)
  {
    this.timestamp = timestamp;
    this.index = index;
  }
}
