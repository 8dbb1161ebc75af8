package no.calvadex.nfc;

import java.io.IOException;

import no.cytetec.client.NodClient;

/**
 * Able to transceive a APDU frame to a card.
 * <p>
 * Will have different underlying tag technology objects requiring specific
 * invocations of their transceive methods.
 */
public interface CardTransceiver<T> {
  /**
   * Translates the frame and delegates to a tag technology tranceive call.
   * 
   * @param isoDep android nfc tag technology object
   * @param c Nod client
   * @param apduFrame Nod client request
   * @return response
   * @throws IOException on card communication errors
   */
  byte[] transceive(final T isoDep, final NodClient c, final byte[] apduFrame) throws IOException;
}
