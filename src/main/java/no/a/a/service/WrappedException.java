/*
 * NodException with status 500 that wraps a cause under a message.
 */
package no.a.a.service;

public final class WrappedException extends NodException {

  public WrappedException(final String m, final Throwable t) {
    super(500, m, t);
  }

}
