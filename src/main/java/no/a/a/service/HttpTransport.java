package no.a.a.service;

import java.net.URL;

import no.cytetec.client.NodContext;
import no.cytetec.client.commands.ResponseHandler;

/**
 * NfcMediaHandler implements this. It turns IO failures into CodeException rather than returning
 * null.
 */
public interface HttpTransport {

  public HttpResponse fetch(URL url);

  /**
   * @param url URL to post
   * @param context client context supplying capabilities, user agent and credentials
   * @param body body to post
   * @param responseHandler supplies the Content-Type and Accept headers
   * @return response
   */
  public HttpResponse post(final URL url, final NodContext context, final String body,
      final ResponseHandler responseHandler);

}
