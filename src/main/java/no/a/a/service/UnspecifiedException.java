package no.a.a.service;

/**
 * Exception without a message.
 */
public final class UnspecifiedException extends NodException {

  /**
   * No message. The status code defaults to 500 through NodException.
   */
  protected UnspecifiedException() {
    super(null);
  }

}
