/*
 * Pairs a SyncType with a ticket id. getSyncId encodes both into one int through
 * SyncType.encodeId.
 */
package no.calvadex.mobile.model;

public final class SyncKey {
  private final SyncType syncType;
  public final long ticketId;

  public SyncKey(SyncType syncType, long ticketId) {
    this.syncType = syncType;
    this.ticketId = ticketId;
  }

  public final int getSyncId() {
    return syncType.encodeId(ticketId);
  }
}
