/*
 * Mutable holder for an HTTP reply: status codes, body stream, URL and content length.
 */
package no.a.a.service;

import java.io.InputStream;
import java.net.URL;

public final class HttpResponse {
  public Integer returnCode;
  public InputStream body;
  public URL url;
  public Long contentLength = null;
  public int statusCode;
}
