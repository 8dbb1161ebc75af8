/*
 * NodException for a failed request; both constructors give statusCode 500, and the two-argument
 * one also keeps the cause.
 */
package no.a.a.service;

/**
 * Server failed to process request.
 */
public final class ServerFailureException extends NodException {

  public ServerFailureException(final String message) {
    super(message);
  }

  public ServerFailureException(final String message, final Throwable e) {
    super(500, message, e);
  }

}
