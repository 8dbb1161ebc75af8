/*
 * Passes the APDU frame unchanged to IsoDep.transceive and returns the card's raw reply;
 * IsoDepReader installs it by default.
 */
package no.calvadex.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import no.cytetec.client.NodClient;

/**
 * Simple adaptor to switch transceiver.
 */
public final class IsoDepTransceiver implements CardTransceiver<IsoDep> {
  @Override
  public final byte[] transceive(IsoDep isoDep, NodClient c, byte[] apduFrame) throws IOException {
    return isoDep.transceive(apduFrame);
  }
}
