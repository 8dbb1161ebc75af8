package no.a.a.service;

import java.util.List;

import no.cytetec.client.NodClient;

/**
 * Interface to handle received messages
 */
public interface MessageListener {

  /**
   * Message callback
   * 
   * @param messageId id of message received
   * @param offset lower limit of content received
   * @param index upper limit of content received
   * @param lines content
   * @param nodClient {@link NodClient} by which content was received
   */
  void message(String messageId, long offset, long index, final List<String> lines,
      NodClient nodClient);

}
