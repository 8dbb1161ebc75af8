package no.a.a.service;

/**
 * Runtime exception carrying a status code, 500 unless given.
 */
public class NodException extends RuntimeException {
  /**
   * Both constructors set this. It is 500 when only a message is given.
   */
  public int statusCode;

  public NodException(final String msg) {
    super(msg);
    this.statusCode = 500;
  }

  public NodException(final int statusCode, final String msg, final Throwable cause) {
    super(msg, cause);
    this.statusCode = statusCode;
  }

}
