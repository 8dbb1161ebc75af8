/*
 * HttpTransport that sends GET and POST requests through a RetryRestClient built from the Android
 * Context given at construction. fetch returns the client's response with its URL set. On a
 * ConnectionException, fetch returns a bare response holding only the exception's value as
 * statusCode. post adds content-type, accept, capability, language, user-agent and basic-auth
 * headers, writes the body and takes the response URL from a Location header. IO failures in
 * either call become CodeException 5017.
 */
package no.calvadex.nfc;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import no.cytetec.client.NodContext;
import no.cytetec.client.commands.ResponseHandler;
import no.a.a.service.HttpResponse;
import no.a.a.service.HttpTransport;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.inspection.net.RestClient;
import no.calvadex.inspection.net.RetryRestClient;

public final class NfcMediaHandler implements HttpTransport {

  private final Context context;

  public NfcMediaHandler(Context context) {
    this.context = context;
  }

  
  /**
   * {@inheritDoc}
   * <p>
   * Retrieves the URL through a {@link RetryRestClient} using the GET method.
   */
  @Override
  public HttpResponse fetch(final URL url) {
    HttpResponse fetchResponse;
    final long timeStart = System.currentTimeMillis();
    // A new client is built for each call, so no headers or URL carry over between requests.
    final RestClient<HttpResponse> restClient = new RetryRestClient(context);
    try {
      restClient.setUrl(url);
      fetchResponse = restClient.execute(RestClient.HttpMethod.GET);
      fetchResponse.url = url;
    } catch (final IOException e) {
      throw new CodeException(e, 5017);
    } catch (no.calvadex.mobile.error.ConnectionException e) {
      // Only statusCode is set here; body, url and returnCode stay null, so this response carries
      // no body stream.
      fetchResponse = new HttpResponse();
      fetchResponse.statusCode = e.value;
    }
    final long threadId = Thread.currentThread().getId();

    final long timeSpentTotal = System.currentTimeMillis() - timeStart;
    final StringBuilder msg = new StringBuilder();
    msg.append("This http request: ").append(timeSpentTotal).append("ms").append(" (thread ")
        .append(threadId).append(")");
    return fetchResponse;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Posts through an instance of a {@link RetryRestClient}. A Location
   * header in the response sets the response URL.
   * 
   * @param url URL to post to
   * @param context client context supplying capabilities, user agent and credentials
   * @param body content
   * @param responseHandler supplies the Content-Type and Accept headers
   * @return response
   */
  @Override
  public HttpResponse post(final URL url, final NodContext context, final String body,
      final ResponseHandler responseHandler) {
    // The NodContext parameter shadows the field, so this.context is needed to pass the Android
    // Context.
    final RestClient<HttpResponse> restClient = new RetryRestClient(this.context) {

      // parseResponse is routed to buildResponse so that the Location handling below also applies
      // to the parsed result.
      @Override
      public final Object parseResponse(final InputStream restReader, final Map map, final int i)
          throws MalformedURLException {
        return buildResponse(restReader, map, i);
      }

      @Override
      public final HttpResponse buildResponse(final InputStream restReader,
          final Map<String, List<String>> map, int i) throws MalformedURLException {
        final HttpResponse response = super.buildResponse(restReader, map, i);
        // The lookup uses the exact key "Location" and takes only its first value; a malformed
        // value throws MalformedURLException.
        List<String> location = map.get("Location");
        if (location != null && !location.isEmpty()) {
          response.url = new URL(location.get(0));
        }
        return response;
      }

      @Override
      public final void writeBody(final OutputStream os) throws IOException {
          // getBytes with no argument encodes the body with the platform default charset.
          os.write(body.getBytes());
      }

    };

    restClient.addHeader("Content-Type", responseHandler.getContentType());
    restClient.addHeader("Accept", responseHandler.getAcceptType());
    restClient.addHeader("Accept-Encoding", "UTF-8");
    restClient.addHeader("X-NODClient-Capabilities", context.getCapabilities().toString());
    restClient.addHeader("Content-Language", "no");
    restClient.addHeader("User-Agent", context.getCompanyKey());

    // Encode credentials into Base64 for basic authentication
    try {
      // Example: service URL "s" and QR code "q" give "s:q", which NO_WRAP encodes without line
      // breaks as "Basic czpx".
      String encodedCredentials = "Basic "
              + Base64.encodeToString((context.getServiceUrl() + ":" + context.getQrCode()).getBytes("US-ASCII"), Base64.NO_WRAP);
      restClient.addHeader("Authorization", encodedCredentials);
    } catch (UnsupportedEncodingException e) {
      // On this path the Authorization header is never added, and the request still goes out
      // without it.
      e.printStackTrace();
      StringBuilder sb = new StringBuilder();
      sb.append("UnsupportedEncodingException: ").append(e.getMessage());
    }

    try {
      restClient.setUrl(url);
      return restClient.execute(RestClient.HttpMethod.POST);
    } catch (IOException e) {
      throw new CodeException(e, 5017);
    }
  }

}
