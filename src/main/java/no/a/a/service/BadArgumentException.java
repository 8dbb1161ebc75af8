package no.a.a.service;

/**
 * Illegal arguments to API methods
 */
public final class BadArgumentException extends NodException {
  /**
   * Uses the message-only constructor of NodException, so the status code is 500.
   */
  public BadArgumentException(final String message) {
    super(message);
  }
}
