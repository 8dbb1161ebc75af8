/*
 * NodException for a request the server cannot process; both constructors leave statusCode at 500,
 * and one also keeps a cause.
 */
package no.a.a.service;

/**
 * Server is unable to process request.
 */
public final class ServerErrorException extends NodException {
  public ServerErrorException(final String message) {
    super(message);
  }

  public ServerErrorException(final String message, final Throwable exception) {
    super(500, message, exception);
  }
}
