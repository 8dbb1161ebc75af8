package no.calvadex.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;

import java.io.IOException;
import java.util.Arrays;

import no.cytetec.client.Capability;
import no.cytetec.client.NodClient;
import no.a.a.service.ConnectorException;
import no.calvadex.mobile.util.Logger;

/**
 * Java client toolkit adaptor to Android NFC stack.
 * <p>
 * Change underlying transceiver to support more proprietary cards.
 */
public final class IsoDepReader implements CardReader {

  private TagTechnology tech = null;
  /**
   * Never cleared once set, so this reader refuses all later frames.
   */
  private boolean previousFailed = false;
  /**
   * Static, so a transceiver set through any instance, including by DesfireReader, applies to
   * every IsoDepReader.
   */
  private static CardTransceiver transceiver;

  public IsoDepReader() {
    // Installs the default only while no transceiver has been set.
    if (transceiver == null) {
      transceiver = new IsoDepTransceiver();
    }
  }

  @Override
  public final void connect(final Tag tagTech) throws IOException {
    this.tech = IsoDep.get(tagTech);
    tech.connect();
  }
  
 /**
   * Sends an APDU to the card, captures reply and returns that. After an IO
   * error all further frames are refused.
   * 
   * @param buf APDU command
   * @return status byte followed by the collected response data
   */
  @Override
  public final byte[] transceive(byte[] buf, boolean isSelect, NodClient nodClient) {
    if (tech == null) {
      throw new ConnectorException("theIsoDep is null");
    }
    if (previousFailed) {
      throw new ConnectorException("Previous APDU frame failed. Will ignore this frame.");
    }

    try {
      // Reconnects lazily if the link dropped after connect.
      if (!tech.isConnected()) {
        tech.connect();
      }
    } catch (final IOException e) {
      Logger.logThrowable("IsoDepImpl", "APDUFrame(): IOException while connecting to the isoDep.", e);
      previousFailed = true;
      throw new ConnectorException("Can not connect to the Iso Dep", e);
    }

    try {
      byte[] data = new byte[]{};
      // AF chaining applies only to select frames, and only when the client has capability 34.
      final boolean use_iso_af_chaining = isSelect && nodClient.context.getCapabilities().hasCapabilities(Capability.C34_DESFIRE_APDU_CLIENT_AF);
      byte[] result = null;
      byte[] apduResponse = null;
      do {
        // One tag per round trip. Nesting the same tag on this thread would make PerfMon throw.
        nodClient.monitor.start("Isodep.transcieve");

        try {
          result = transceiver.transceive(tech, nodClient, buf);
        } finally {
          nodClient.monitor.stop("Isodep.transcieve");
          // Counts the frame sent plus the data collected so far, on every round.
          nodClient.monitor.addTime("Isodep.bytes", (long) buf.length + data.length);
        }

        // An empty result leaves buf as it was.
        if (result.length > 0) {
          // keep the status byte and collect the data; on 0xAF the status
          // byte is sent to fetch the next part
          apduResponse = Arrays.copyOf(result, 1);
          // Strips each part's status byte. Only the last status byte is kept.
          data = concat(data, Arrays.copyOfRange(result, 1, result.length));
          // The next frame is the status byte alone, so 0xAF asks the card for the next part.
          buf = apduResponse;
        }

      } while (buf.length == 1 & buf[0] == (byte) 0xAF && use_iso_af_chaining);
      // Stays null when every response was empty.
      byte[] return_result = null;
      if (apduResponse != null) {
        // Example: parts AF 01 02, then 00 03, give 00 01 02 03.
        return_result = concat(apduResponse, data);
      }
      return return_result;
    } catch (IOException e) {
      Logger.logThrowable("IsoDepImpl", "APDUFrame(): Travel card IO error while executing tranceive()", e);
      // Sets the latch, so every later frame is refused.
      previousFailed = true;
      throw new ConnectorException("Travel card IO error while executing tranceive()", e);
    }

  }

  /**
   * If a different way of transceiving must be employed, like ISO7816-4
   * wrapping, set here.
   */
  @Override
  public void setTransceiver(final CardTransceiver cardTransceiver) {
    // Writes the static field, which affects all IsoDepReader instances.
    transceiver = cardTransceiver;
  }

  @Override
  public CardTransceiver getTransceiver() {
    return transceiver;
  }

  /**
   * Concats byte arrays and copies all array content
   * @param a first array
   * @param b second array
   * @return concat array from first and second
   */
  private static byte[] concat(byte[] a, byte[] b) {
    int aLen = a.length;
    int bLen = b.length;

    byte[] c = new byte[aLen + bLen];

    System.arraycopy(a, 0, c, 0, aLen);
    System.arraycopy(b, 0, c, aLen, bLen);
    return c;
  }

}
