package no.a.a.service;

import no.cytetec.client.NodClient;

/**
 * APDU frame transceiver
 */
public interface FrameTransceiver {
  /** Throws ConnectorException if the transceive was unsuccessful */
  public byte[] transceive(final byte[] buf, boolean isSelect, NodClient nodClient);
}
