/*
 * CardReader that delegates to an internal IsoDepReader and switches to ISO 7816-4 wrapping of
 * DESFire commands when needed. When a frame gets exactly the two-byte reply 0x6E 0x00 and the
 * wrapper is not yet in use, it installs DesfireIsoWrapper and resends the same frame. connect and
 * the transceiver accessors pass straight through.
 */
package no.calvadex.nfc;

import android.nfc.Tag;

import java.io.IOException;
import java.util.Arrays;

import no.cytetec.client.NodClient;
import no.calvadex.mobile.util.Logger;

/**
 * Switches to ISO 7816-4 wrapping when the card answers CLASS NOT SUPPORTED.
 */
public final class DesfireReader implements CardReader {

  private static final byte[] CLASS_NOT_SUPPORTED = { 0x6e, 0x00 };
 
  /**
   * Underlying default card reader
   */
  private final CardReader reader = new IsoDepReader();

  @Override
  public final byte[] transceive(byte[] apduFrame, boolean selectFrame, NodClient nodClient) {
    boolean transceiverReconnected;
    byte[] response = null;
    // Runs at most twice: after the switch the instanceof check fails, so a second 0x6E 0x00 goes
    // back to the caller.
    do {
      transceiverReconnected = false;
      response = reader.transceive(apduFrame, selectFrame, nodClient);
      // retry once with ISO 7816-4 wrapping
      if (Arrays.equals(response, CLASS_NOT_SUPPORTED) && !(reader.getTransceiver() instanceof DesfireIsoWrapper)) {
        Logger.logInfo("IsoDepWrapper", "APDU response CLASS NOT SUPPORTED. Will attempt to wrap " + "command in ISO 7816-4 APDU.");
        // IsoDepReader keeps its transceiver in a static field, so this switch lasts for later
        // frames and applies to every IsoDepReader.
        reader.setTransceiver(new DesfireIsoWrapper());
        transceiverReconnected = true;
      }
    } while (transceiverReconnected);

    return response;
  }

  @Override
  public final void connect(Tag tagTech) throws IOException {
    reader.connect(tagTech);
  }

  @Override
  public final void setTransceiver(CardTransceiver cardTransceiver) {
    reader.setTransceiver(cardTransceiver);
  }

  @Override
  public final CardTransceiver getTransceiver() {
    return reader.getTransceiver();
  }
}
