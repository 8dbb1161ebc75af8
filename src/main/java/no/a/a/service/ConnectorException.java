package no.a.a.service;

/**
 * Connector method called did not complete.
 */
public final class ConnectorException extends NodException {

  public ConnectorException(final String message) {
    super(message);
  }

  /**
   * Keeps the cause. The status code is 500, the same as with the message-only constructor.
   */
  public ConnectorException(final String message, final Throwable e) {
    super(500, message, e);
  }

}
