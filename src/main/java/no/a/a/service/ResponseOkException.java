/*
 * NodException with only a message, whose own statusCode field is 200 once constructed.
 */
package no.a.a.service;

import no.cytetec.client.NodException;

/**
 * Exception carrying status code 200.
 */
public final class ResponseOkException extends NodException {
  public int statusCode = 0;

  public ResponseOkException(final String msg) {
    super(msg);
    this.statusCode = 200;
  }

}
