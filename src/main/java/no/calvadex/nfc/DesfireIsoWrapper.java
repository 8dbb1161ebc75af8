package no.calvadex.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import no.cytetec.client.Capability;
import no.cytetec.client.NodClient;
import no.a.a.service.ConnectorException;
import no.a.a.util.BinaryText;

/**
 * Able to transceive wrapped desfire to a IsoDep
 * <p>
 * Wrap DESFire commands to plain ISO 7816-4
 * <p>
 * 
 * <pre>
 *   CLA: 0x90; INS: command[0]; P1: 0x00; P2: 0x00;
 *   Lc: command.length - 1; Data: command[1:]; Le: 0x00
 *   (Lc and Data only when the command is longer than 1 byte)
 * </pre>
 * <p>
 * The response must end with SW1 = 0x91; it is unwrapped into SW2 followed
 * by the response data.
 */
public final class DesfireIsoWrapper implements CardTransceiver<IsoDep> {

  @Override
  public byte[] transceive(IsoDep isoDep, NodClient c, byte[] command) throws IOException {
    final NodClient client = c;
    // Wrapping needs capability 34 on the client, otherwise every frame is refused.
    if (!client.context.getCapabilities().hasCapabilities(Capability.C34_DESFIRE_APDU_CLIENT_AF)) {
      throw new ConnectorException(
          "Client must support Capability 34:LOCAL AF to do ISO7816-4 wrapping");
    }
    // A 55-byte command gives a 60-byte frame: CLA, INS, P1, P2, Lc, 54 data bytes, Le.
    if (command.length > 55) {
      throw new ConnectorException("The length of the wrapped DESFire command "
          + "must not be longer than 55 bytes, checksum included.");
    }

    // command must hold at least one byte, since command[0] becomes INS.
    final boolean hasArguments = command.length > 1;

    byte[] wrappedFrame;
    if (hasArguments) {
      // Four header bytes plus Lc, length-1 data bytes and Le make length+5.
      wrappedFrame = new byte[command.length + 5];
    } else {
      // A one-byte command gives CLA, INS, P1, P2, Le: 5 bytes.
      wrappedFrame = new byte[command.length + 4];
    }

    // CLA 0x90 for wrapped DESFire
    wrappedFrame[0] = (byte) (0x90 & 0xff);

    // desfire command (plain, INS) at index 1
    wrappedFrame[1] = command[0];

    // P1 and P2
    wrappedFrame[2] = 0;
    wrappedFrame[3] = 0;
    if (hasArguments) {
      wrappedFrame[4] = (byte) (command.length - 1);
      // Copy the command arguments
      System.arraycopy(command, 1, wrappedFrame, 5, command.length - 1);
    }
    // Le 0 in a short APDU asks for up to 256 response bytes.
    wrappedFrame[wrappedFrame.length - 1] = 0; // Always using 0 on response

    final byte[] wrappedResponse = isoDep.transceive(wrappedFrame);
    // SW1 and SW2 must both be present before the status check.
    if (wrappedResponse.length < 2) {
      throw new ConnectorException(
          "Excpected at least 2 bytes for ISO 7816-4 wrapped response: " + BinaryText.format(wrappedResponse));
    }
    if (wrappedResponse[wrappedResponse.length - 2] != (byte) 0x91) {
      throw new ConnectorException(
          "Excpected 0x91 in SW1 for ISO 7816-4 wrapped response: " + BinaryText.format(wrappedResponse));
    }
    // Example: D1 D2 91 00 becomes 00 D1 D2, so SW2 comes first, then the data.
    final byte[] unwrappedResponse = new byte[wrappedResponse.length - 1];
    System.arraycopy(wrappedResponse,  0, unwrappedResponse, 1, wrappedResponse.length - 2);
    unwrappedResponse[0] =  wrappedResponse[wrappedResponse.length - 1];
    return unwrappedResponse;
  }
}
