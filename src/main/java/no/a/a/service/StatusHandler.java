/*
 * Callbacks a caller invokes for each kind of HTTP outcome, each given the URL involved.
 * handleResponse instead takes the status code and the full response and may throw NodException;
 * handleSubmitting only reports. LoggingStatusHandler is one implementation.
 */
package no.a.a.service;

import java.net.URL;

import no.cytetec.client.NodException;

/**
 * Interface to specify how to handle various cases of response codes.
 */
public interface StatusHandler {

  boolean handleResponse(Integer responseCode, HttpResponse response) throws NodException;

  boolean handleGone(URL url);

  boolean handleExpired(URL url, int retryAfter);

  boolean handleUnauthorized(URL url, String challenge);

  boolean handleRedirect(URL url, URL redirectUrl);

  boolean handleConflict(URL url);

  boolean handleForbidden(URL url, String challenge);

  boolean handleNotFound(URL url);

  boolean handleUnavailable(URL url);

  void handleSubmitting(URL url);
}
