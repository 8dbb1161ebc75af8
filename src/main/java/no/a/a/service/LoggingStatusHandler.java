/*
 * StatusHandler that logs every outcome through the NodClient logger and returns true from each
 * boolean callback. Gone, not-found, unavailable, submitting and conflict cases log at warn level.
 * Unauthorized, forbidden, redirect and expired cases log at debug level. handleResponse differs:
 * it drains the response body into the error text, logs it at error level and always throws
 * NodException, so it never returns normally.
 */
package no.a.a.service;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import no.cytetec.client.NodClient;
import no.cytetec.client.NodException;

/**
 * A default StatusHandler.
 * <p>
 * This StatusHandler logs all responses and throws NodException from
 * {@link #handleResponse(Integer, HttpResponse)}.
 */
public final class LoggingStatusHandler implements StatusHandler {
  private static final org.slf4j.Logger log = NodClient.LOG;

  @Override
  public final boolean handleGone(final URL url) {
    log.warn("RESOURCE {} GONE", url);
    return true;
  }

  @Override
  public final boolean handleNotFound(final URL url) {
    log.warn("RESOURCE {} NOT FOUND", url);
    return true;
  }

  @Override
  public final boolean handleUnavailable(final URL u) {
    log.warn("SYSTEM AT {} UNAVAILABLE", u);
    return true;
  }

  @Override
  public final void handleSubmitting(final URL u) {
    log.warn("SUBMITTING REQUEST TO {}", u);
  }

  @Override
  public final boolean handleConflict(final URL url) {
    log.warn("RESOURCE CONFLICT ON {}", url);
    return true;
  }

  @Override
  public final boolean handleUnauthorized(final URL url, final String challenge) {
    // The challenge string fills the CLIENT placeholder and the URL fills the second one.
    log.debug("CLIENT {} IS UNAUTHORIZED TO ACCESS URL {}", challenge, url);
    return true;
  }

  @Override
  public final boolean handleForbidden(final URL url, final String challenge) {
    log.debug("CLIENT {} IS FORBIDDEN TO ACCESS URL {}", challenge, url);
    return true;
  }

  @Override
  public final boolean handleRedirect(final URL url, final URL redirectUrl) {
    log.debug("REDIRECTING {} TO {}", url, redirectUrl);
    return true;
  }

  @Override
  public final boolean handleExpired(final URL url, final int retryAfter) {
    log.debug("COMMUNICATION WITH {} EXPIRED, REDIRECTING IN {}ms", url, retryAfter);
    return true;
  }

  @Override
  public final boolean handleResponse(final Integer statusCode, final HttpResponse response)
      throws NodException {
    // read the response body to include it in the error
    final StringBuffer errBuf = new StringBuffer();
    // Reads one char at a time as UTF-8 until read returns -1. An IOException ends reading
    // silently and keeps whatever was read, so the exception is still thrown, with a partial body.
    try {
      final InputStreamReader streamReader = new InputStreamReader(response.body, "utf-8");
      int c;
      do {
        c = streamReader.read();
        if (c >= 0) {
          errBuf.append((char) c);
        }
      } while (c >= 0);
    } catch (final IOException e) {
    }
    // Example: status 503 with body "down" gives "NOD COMMUNICATION ERROR. NOD Return code 503", a
    // newline, then "Body: down".
    final String message = "NOD COMMUNICATION ERROR. NOD Return code " + statusCode + "\n"
        + "Body: " + errBuf;
    log.error(message);
    throw new NodException(message);
  }
}
