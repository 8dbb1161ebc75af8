/*
 * Performs HTTP requests through HttpURLConnection and turns each response into a subclass-chosen
 * type T. A caller sets the URL and headers, then calls execute. execute opens the connection: it
 * first appends any query parameters to url, then sets the method, timeouts and headers. After
 * that it runs the per-method step, which writes the body through writeBody for POST and PUT, and
 * then reads the response. On a 2xx status, the buffered body and headers go to the subclass's
 * parseResponse. Any other status disconnects and throws ConnectionException with that status.
 */
package no.calvadex.inspection.net;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.calvadex.mobile.error.ConnectionException;
import no.calvadex.mobile.util.Logger;

/**
 * RestClient performing inspection operations towards a server.
 * This implementation includes URL calculation needed to perform the operations.
 */
public abstract class RestClient<T> {

    /**
     * Both timeouts are in milliseconds, fixed by the constructor at 5 s to connect and 10 s to
     * read.
     */
    private final int connectTimeout;
    private final int readTimeout;
    private final Map<String, String> requestHeaders, queryParams;
    final protected Context context;

    /**
     * When set, it is installed as the process-wide default Authenticator in readResponse. That
     * affects every connection in the process, not only this client's.
     */
    protected Authenticator authenticator;

    /**
     * Must be set before execute, since openConnection opens the connection from it.
     * appendQueryString replaces it when query parameters exist.
     */
    protected URL url;

    /**
     * Constructs a default inspection rest client.
     *
     * @param context Android context.
     */
    protected RestClient(final Context context) {
        this.context = context;
        requestHeaders = new HashMap<>();
        queryParams = new HashMap<>();
        connectTimeout = 5000;
        readTimeout = 10000;
    }

    /**
     * Returns this so that setting the URL can be chained with other calls.
     */
    public final RestClient<T> setUrl(URL url) {
        this.url = url;
        return this;
    }

    public enum HttpMethod {
        GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE
    }

    /**
     * The connection is fully configured before the switch. Only GET, POST and PUT go on to read a
     * response; any other method returns null.
     */
    public final T execute(final HttpMethod method) throws IOException {
        final HttpURLConnection con = ((HttpURLConnection) openConnection(method));

        switch (method) {
            case GET:
                return doGet(con);
            case POST:
                return doPost(con);
            case PUT:
                return doPut(con);
        }
        return null;
    }

    public final void addHeader(final String name, final String value) {
        this.requestHeaders.put(name, value);
    }

    protected T readResponse(HttpURLConnection con) throws IOException {
        if (authenticator != null) {
            // Installed before getResponseCode, because that call sends the request and any
            // authentication challenge is answered then.
            Authenticator.setDefault(authenticator);
        }
        final int code = con.getResponseCode();
        // Any status from 200 to 299 counts as success. For example, 204 is parsed, while 304 or
        // 401 throws.
        if (code >= 200 && code <= 299) {
            return parseResponse(new BufferedInputStream(con.getInputStream()), con.getHeaderFields(), code);
        } else {
            // The connection is closed here because no stream is handed to the caller on this
            // path.
            con.disconnect();
            if (code == 401) {
                throw new ConnectionException(code);
            } else {
                throw new ConnectionException(code);
            }
        }
    }

    private T doGet(HttpURLConnection con) throws IOException {
        con.setDoOutput(false);
        return readResponse(con);
    }

    private T doPut(HttpURLConnection con) throws IOException {
        con.setDoOutput(true);
        con.setRequestMethod("PUT");
        // The body must be written and its stream closed before readResponse asks for the status,
        // which completes the request.
        OutputStream output = con.getOutputStream();
        writeBody(output);
        output.close();
        return readResponse(con);
    }

    /**
     * Does nothing by default, so POST and PUT send an empty body unless a subclass writes one.
     */
    protected void writeBody(OutputStream output) throws IOException {
        // Override in subclasses
    }

    /**
     * Builds a query like "?k1=v1&k2=v2", with only the values URL-encoded. Parameter order
     * follows HashMap iteration, so it is not fixed. With no parameters, url is left unchanged.
     */
    private void appendQueryString() throws MalformedURLException {
        if (!queryParams.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("?");

            Iterator<Map.Entry<String, String>> it = queryParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> param = it.next();
                sb.append(param.getKey());
                sb.append("=");
                try {
                    sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported
                }
                if (it.hasNext()) {
                    sb.append("&");
                }
            }

            // The query string is resolved as a relative reference against the current url, and
            // the result replaces url.
            url = new URL(url, sb.toString());
        }

    }

    private T doPost(HttpURLConnection con) throws IOException {
        con.setDoOutput(true);
        OutputStream output = con.getOutputStream();
        writeBody(output);
        output.close();
        return readResponse(con);
    }

    protected abstract T parseResponse(InputStream body, Map<String, List<String>> headerFields, int statusCode) throws MalformedURLException;

    private HttpURLConnection openConnection(HttpMethod method) throws IOException {
        // Runs first so that the connection, and the logged URL, include the query parameters.
        appendQueryString();

        final HttpURLConnection con = (HttpURLConnection) url.openConnection();
        Logger.logInfo("InspectionRestClient", "Connecting to " + url);

        con.setRequestMethod(method.name());
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);

        // Headers are applied at connect time, so addHeader must be called before execute for a
        // header to be sent.
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            con.setRequestProperty(entry.getKey(), entry.getValue());
        }
        return con;
    }
}
