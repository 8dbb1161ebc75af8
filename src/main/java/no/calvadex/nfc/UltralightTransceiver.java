/*
 * Sends the frame unchanged through MifareUltralight.transceive and returns the raw reply;
 * UltralightReader uses it unless another transceiver is set.
 */
package no.calvadex.nfc;

import android.nfc.tech.MifareUltralight;

import java.io.IOException;

import no.cytetec.client.NodClient;

/**
 * Simple transcieve bytes.
 */
public final class UltralightTransceiver implements CardTransceiver<MifareUltralight> {
  @Override
  public final byte[] transceive(final MifareUltralight incoming, NodClient c, final byte[] apduFrame) throws IOException {
    return incoming.transceive(apduFrame);
  }
}
