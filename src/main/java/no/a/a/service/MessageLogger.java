/*
 * MessageListener that logs each received message at info level as one line holding its id, lines
 * and offset/index range.
 */
package no.a.a.service;

import java.util.List;

import no.cytetec.client.NodClient;

/**
 * Message listener that logs received messages.
 */
public final class MessageLogger implements MessageListener {
  private static final org.slf4j.Logger log = NodClient.LOG;

  @Override
  public final void message(final String messageId, final long offset, final long index,
      final List<String> lines, final NodClient nodClient) {
    // Example: id "m1", lines [a, b], offset 0 and index 2 give "MESSAGEID m1 RECEIVED: lines:[a,
    // b], min:0 max:2".
    final String message = "MESSAGEID " + messageId + " RECEIVED: " + //
        "lines:" + lines.toString() + ", " + //
        "min:" + offset + " max:" + index;
    log.info(message);
  }
}
