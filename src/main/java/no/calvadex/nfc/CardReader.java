package no.calvadex.nfc;

import android.nfc.Tag;

import java.io.IOException;

import no.a.a.service.FrameTransceiver;

/**
 * Able to connect to a Tag and transceive frames through a
 * {@link CardTransceiver}.
 */
public interface CardReader extends FrameTransceiver {

  /**
   * Allow switching implementation when certain cards will not react to
   * standard protocols
   * 
   * @param cardTransceiver instance
   */
  void setTransceiver(CardTransceiver cardTransceiver);

  /**
   * @return current card transceiver instance
   */
  CardTransceiver getTransceiver();

  /**
   * Connect to tag technology.
   * 
   * @param tagTech the tag
   * @throws IOException on errors
   */
  void connect(final Tag tagTech) throws IOException;

}
