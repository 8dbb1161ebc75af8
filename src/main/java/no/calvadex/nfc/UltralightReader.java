/*
 * CardReader for MIFARE Ultralight tags: connect gets the MifareUltralight technology from the Tag
 * and opens it, and transceive hands each frame unchanged to the current transceiver. The first
 * IOException is logged, sets a failure flag and becomes ConnectorException; every later frame is
 * then refused.
 */
package no.calvadex.nfc;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import java.io.IOException;

import no.cytetec.client.NodClient;
import no.a.a.service.ConnectorException;
import no.calvadex.mobile.util.Logger;

/**
 * Factors out transceiving of ultralight commands. Maintains {@link MifareUltralight} locally.
 */
public final class UltralightReader implements CardReader {

  private MifareUltralight tech = null;
  /**
   * Set to true on the first IO error; nothing in this class resets it, so the instance refuses
   * all later frames.
   */
  private boolean previousFailed = false;
  
  /**
   * Transceiver used for each transceive call.
   */
  private CardTransceiver<MifareUltralight> transceiver = new UltralightTransceiver();

  @Override
  public final void connect(final Tag tagTech) throws IOException {
    tech = MifareUltralight.get(tagTech);
    tech.connect();
  }
  
  /**
   * If a different way of transceiving must be employed, set here.
   */
  @Override
  public void setTransceiver(final CardTransceiver cardTransceiver) {
    // The raw type accepts any transceiver, but transceive passes it a MifareUltralight, so the
    // transceiver must handle that type.
    transceiver = cardTransceiver;
  }

  @Override
  public CardTransceiver getTransceiver() {
    return transceiver;
  }
  
  @Override
  public byte[] transceive(byte[] apduFrame, boolean selectFrame, NodClient nodClient) {
    if (previousFailed) {
      throw new ConnectorException("Previous ultralight APDU frame failed. Will ignore this frame.");
    }
    try {
      return transceiver.transceive(tech, nodClient, apduFrame);
    } catch (IOException e) {
      Logger.logThrowable("UltralightConnector", "APDUFrame(): Ultralight card IO error while executing tranceive()", e);
      previousFailed = true;
      throw new ConnectorException("Ultralight card IO error while executing tranceive()", e);
    }
  }
}
