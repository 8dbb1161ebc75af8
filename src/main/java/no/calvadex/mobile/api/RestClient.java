/*
 * Shared HTTP machinery for app-server calls. A subclass is built with a ClientInfo and a path,
 * then optionally given query params, headers and a JSON body. sendToServer or sendToSecureServer
 * then runs the whole exchange on the calling thread. executeRequest first checks connectivity and
 * simulated maintenance, then opens the connection with fixed timeouts and writes the headers and
 * body. Before any body is read it inspects the response headers: a ReturnCode rejected by
 * createErrorForCode is thrown, and a RecommendedVersion is stored. Only after that does the
 * subclass's readResponse see the stream.
 */
package no.calvadex.mobile.api;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.calvadex.mobile.environment.Environment;
import no.calvadex.mobile.base.MaintenancePrefs;
import no.calvadex.mobile.base.UpgradeNotePrefs;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.error.ExceptionSentinel;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.model.ClientInfo;

import org.json.JSONObject;

/**
 * Query params, headers and body stay set after a send, so sending the same instance again repeats
 * them.
 */
public abstract class RestClient {
    protected final Context context;
    protected final CharSequence path;
    /**
     * Taken from ClientInfo.name; when it is null, the InstanceID header is not sent.
     */
    private final String instanceId;

    /**
     * Putting a name that is already present replaces its value, so each name appears once in the
     * query string.
     */
    private final SimpleArrayMap<String, String> queryParams;
    private JSONObject body;
    /**
     * Created by the first addHeader call. It stays null when no custom header is set, which
     * applyHeaders checks for.
     */
    private SimpleArrayMap<String, String> headers;

    public RestClient(ClientInfo request, CharSequence path) {
        this.context = request.context;
        this.instanceId = request.name;
        this.queryParams = new SimpleArrayMap<>(8);
        this.path = path;
    }

    /**
     * applyHeaders applies these after the fixed headers, so a name set here, such as OwnerId,
     * replaces the default value.
     */
    public final void addHeader(String name, String value) {
        if (headers == null) headers = new SimpleArrayMap<>();
        headers.put(name, value);
    }

    public final void addQueryParam(String name, String string) {
        queryParams.put(name, string);
    }

    /**
     * Formatted with String.valueOf, so 2.0 is sent as "2.0", not "2".
     */
    public final void addQueryParam(String name, double segNr) {
        queryParams.put(name, String.valueOf(segNr));
    }

    public final void addQueryParam(String name, long segNr) {
        queryParams.put(name, String.valueOf(segNr));
    }

    /**
     * A null body means a POST sends no payload and output is never enabled on the connection.
     */
    public final void setBody(final JSONObject json) {
        if (json == null) {
            body = null;
        } else {
            body = json;
        }
    }

    /**
     * Runs the same exchange as sendToServer, but against the environment's apitaUrl base.
     */
    public final void sendToSecureServer(HttpMethod method) {
        executeRequest(method, Environment.current().apitaUrl);
    }

    public final void sendToServer(HttpMethod method) {
        executeRequest(method, Environment.current().servicesUrl);
    }

    private void executeRequest(HttpMethod method, String serverUrl) {
        // Runs before any connection is opened, so being offline or in simulated maintenance fails
        // without network traffic.
        checkAvailability();

        InputStream responseStream = null;
        long ts = SystemClock.elapsedRealtime();

        try {
            // path is appended to the base URL as it is, so the base must supply any separating
            // slash; buildUrl adds the query string.
            final URL url = buildUrl(serverUrl + path);
            final HttpURLConnection conn = openConnection(method, url);
            applyHeaders(conn);

            // GET only enables input, while POST writes the body before connect. Any HttpMethod
            // constant other than these two lands in default and fails.
            switch (method) {
                default:
                    throw new UnsupportedOperationException("Request method is not supported: "+ method);
                case GET:
                    conn.setDoInput(true);
                    break;
                case POST:
                    if (body != null) {
                        // Android's connection accepts a POST body without this; the JVM's needs it.
                        conn.setDoOutput(true);
                        final OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                        osw.write(body.toString());
                        osw.flush();
                        osw.close();
                        // The body is logged only after it is written, with sensitive fields
                        // masked and two-space indentation.
                        Logger.logInfo("RestClient", "Json in post: " + Logger.maskSensitiveFields(body.toString(2)));
                    }
            }

            conn.connect();

            long elapsed = SystemClock.elapsedRealtime() - ts;
            String requestedPath = Logger.maskLocation(url.toString().replace(serverUrl, ""));
            Logger.logInfo("RestClient", "Connection established ("+ elapsed +"ms/"+ method +") to: "+ requestedPath +" at "+ serverUrl);
            Thread.yield();

            int responseCode = conn.getResponseCode();
            Logger.logInfo("RestClient", "Http response code: " + responseCode);

            // HTTP 200–202 count as success. Any other status is rejected below only if the body
            // would be parsed.
            boolean ok = responseCode == 200 || responseCode == 201 || responseCode == 202;

            SimpleArrayMap<String, String> respHeaders = readResponseHeaders(conn);
            // ReturnCode is the app server's own status, separate from the HTTP code. When it is
            // absent the value is 0, which skips the error check. A non-numeric value throws
            // NumberFormatException, which the catch below wraps as EndpointException 5017.
            int retCode = parseReturnCode(respHeaders);
            handleRecommendedVersion(respHeaders);

            // Example: ReturnCode 100 makes createErrorForCode return null and the request carries
            // on. ReturnCode 7 throws an AppServerException, with metadata read from the error
            // stream, or from the input stream when there is no error stream.
            if (retCode > 0) {
                AppServerException error = createErrorForCode(retCode);
                if (error != null) {
                    InputStream isError = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();
                    error.parseMetadata(isError);
                    // Code 50 is stored through MaintenancePrefs before the throw;
                    // checkAvailability reads MaintenancePrefs to simulate code 50 for later
                    // requests.
                    handleMaintenanceError(error);
                    throw error;
                }
            }

            // There are three outcomes. If the subclass declines the body, the connection is
            // disconnected and the method returns whatever the HTTP status was. If the body is
            // wanted but the status is not 200–202, EndpointException 5018 is thrown. Otherwise
            // the input stream goes to readResponse.
            boolean continueParsing = shouldParseBody(respHeaders);

            if (continueParsing && !ok) {
                throw new EndpointException(5018, path.toString());
            } else if (!continueParsing) {
                conn.disconnect();
                return;
            }

            responseStream = conn.getInputStream();
            readResponse(responseStream);

            // ts was taken before checks and connection setup, so this time covers the whole
            // exchange, not only parsing.
            elapsed = SystemClock.elapsedRealtime() - ts;
            Logger.logInfo("RestClient", "Response from AppServer parsed into object(s) in " + elapsed + "ms");
            Thread.yield();
        } catch (SocketTimeoutException ex) {
            throw new EndpointException(ex, 5010, path.toString());
        } catch (Exception ex) {
            // AppExceptions thrown inside the try, such as the AppServerException above, pass
            // through unchanged. Anything else is wrapped as EndpointException 5017 together with
            // the path.
            if (ex instanceof AppException) {
                throw (AppException) ex;
            } else
                throw new EndpointException(ex, 5017, path.toString());
        } finally {
            // Closes the stream handed to readResponse, which by its contract is left open by the
            // subclass.
            if (responseStream != null) try {
                responseStream.close();

            } catch (IOException e) {
                new CodeException(e, 5019);
            }
        }
    }

    private void handleMaintenanceError(AppServerException exception) {
        if (exception.code == 50) {
            MaintenancePrefs.storeMaintenanceState(context, exception);
        }
    }

    private void checkAvailability() {
        // With no network, an AppException wrapping ExceptionSentinel is thrown before any URL is
        // built.
        if (!Locales.isNetworkConnected(context))
            throw new AppException(new ExceptionSentinel());

        // Simulates maintenance while the stored expected working time lies in the future
        if (MaintenancePrefs.getExpectedWorkingAt(context) > System.currentTimeMillis()) {
            Logger.logInfo("RestClient", "Simulating maintenance for "+ path);

            AppServerException error = new AppServerException(50, null);
            HashMap<String, String> meta = new HashMap<>();
            AlertInfo alertInfo = MaintenancePrefs.getMaintenanceMessage(context);

            meta.put("Title", alertInfo.title.toString());
            meta.put("Message", alertInfo.message.toString());
            // RetryAfter is in whole seconds; for example, a stored time of 90,000 ms is sent as
            // "90".
            meta.put("RetryAfter", String.valueOf(MaintenancePrefs.getExpectedWorkingAt(context) / 1000));

            error.addMetadata(meta);
            throw error;
        }
    }

    private void applyHeaders(HttpURLConnection conn) {
        conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
        conn.setRequestProperty("AppPlatform", "android");
        conn.setRequestProperty("AppVersion", String.valueOf(Locales.getVersionCode(context)));
        conn.setRequestProperty("AppVersionName", Locales.getVersionName(context));
        // CurrentTime is sent in whole seconds, derived from DateFormats.currentOsloMillis.
        conn.setRequestProperty("CurrentTime", String.valueOf(DateFormats.currentOsloMillis() / 1000));
        conn.setRequestProperty("OsVersion", Locales.getOsVersion());
        conn.setRequestProperty("content-type", "application/json");
        conn.setRequestProperty("OwnerId", "109");

        if (instanceId != null)
            conn.setRequestProperty("InstanceID", instanceId);

        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                conn.setRequestProperty(headers.keyAt(i), headers.valueAt(i));
            }
        }

        // In debug builds the log shows only the first value of each request property.
        if (Logger.debuggable) {
            final Map<String, List<String>> properties = conn.getRequestProperties();
            final StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, List<String>> property : properties.entrySet()) {
                sb.append("\n").append(property.getKey()).append(" - ").append(property.getValue().get(0));
            }

            Logger.logInfo("RestClient", "Request headers for "+ path +": "+ sb);
        }
    }

    /**
     * Both lookups go through the case-insensitive indexOfKey of the map built in
     * readResponseHeaders, so a "Returncode" header also matches.
     */
    private static int parseReturnCode(SimpleArrayMap<String, String> headers) {
        if (headers.containsKey("ReturnCode")) {
            return Integer.parseInt(headers.get("ReturnCode"));
        } else {
            return 0;
        }
    }

    /** Stores the recommended app version announced by the server. */
    private void handleRecommendedVersion(SimpleArrayMap<String, String> headers) {
        if (headers.containsKey("RecommendedVersion")) {
            // A non-numeric value throws NumberFormatException, which ends the request as
            // EndpointException 5017.
            final int newVersion = Integer.parseInt(headers.get("RecommendedVersion"));
            UpgradeNotePrefs.Companion.setUpgradeNoteVersion(context, newVersion);
        } else {
            Logger.logDebug("RestClient", "No info on recommended version in response");
        }
    }

    private SimpleArrayMap<String, String> readResponseHeaders(HttpURLConnection conn) {
        final Map<String, List<String>> map = conn.getHeaderFields();
        // Header names are case-insensitive (RFC 7230): servers, and stand-ins built on the JDK's
        // HttpServer, may send "Returncode" for "ReturnCode", so lookups ignore case.
        final SimpleArrayMap<String, String> headers = new SimpleArrayMap<String, String>(map.size()) {
            @Override
            public int indexOfKey(Object key) {
                // Tries an exact match first. Only on a miss does it scan the keys ignoring case,
                // and the loop stops at the first match it finds.
                int index = super.indexOfKey(key);
                for (int i = 0; index < 0 && key instanceof String && i < size(); i++) {
                    if (keyAt(i).equalsIgnoreCase((String) key)) index = i;
                }
                return index;
            }
        };

        for (Map.Entry<String, List<String>> responseEntry : map.entrySet()) {
            final String key = responseEntry.getKey();

            // HttpURLConnection reports the status line under a null key, so null and empty keys
            // are skipped. For a repeated header only its first value is kept.
            if (!TextUtils.isEmpty(key))
                headers.put(key, responseEntry.getValue().get(0));
        }

        if (Logger.debuggable) {
            final StringBuilder sb = new StringBuilder();

            for (int i = 0; i < headers.size(); i++) {
                sb.append("\n").append(headers.keyAt(i)).append(" - ").append(headers.valueAt(i));
            }

            Logger.logInfo("RestClient", "Response headers for "+ Logger.maskLocation(path.toString()) +": "+ sb);
        }

        return headers;
    }

    private static HttpURLConnection openConnection(HttpMethod method, URL url) throws IOException {
        // Caching is turned off, so each call reaches the server. The read timeout is 40 s and the
        // connect timeout is 15 s.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(40000);
        conn.setConnectTimeout(15000);
        conn.setUseCaches(false);
        conn.setRequestMethod(method.name());

        return conn;
    }

    /**
     * Example: param a→"x y" on ".../Path" gives ".../Path?a=x+y". Values are URL-encoded as
     * UTF-8, but names are not encoded.
     */
    private URL buildUrl(String urlString) throws IOException {
        final StringBuilder sb = new StringBuilder(urlString);
        if (!queryParams.isEmpty()) {
            sb.append("?");

            for (int i = 0; i < queryParams.size(); i++) {
                sb.append(queryParams.keyAt(i)).append("=").append(URLEncoder.encode(queryParams.valueAt(i), "UTF-8"));

                if (i < queryParams.size() - 1) { // No separator after the last param
                    sb.append("&");
                }
            }
        }

        return new URL(sb.toString());
    }

    /**
     * @return an {@link AppServerException} to throw for unsupported codes,
     * or null for supported codes (100).
     * Return null for specific codes you want to catch locally.
     */
    protected AppServerException createErrorForCode(int errorCode) {
        // Subclasses may map codes before delegating here. UserService.confirmRegisterPhone, for
        // example, turns 150 into 100.
        if (errorCode == 100) {
            return null;
        }

        return new AppServerException(new IllegalStateException("Unwanted app server response code: " + errorCode), errorCode, path.toString());
    }

    /**
     * Called by {@link #executeRequest(HttpMethod, String)} when
     * {@link #shouldParseBody(SimpleArrayMap)} allowed parsing the response body.
     *
     * @param inputStream to get data from, must be closed by caller of this method.
     */
    protected abstract void readResponse(InputStream inputStream);

    /** Triggered before {@link #readResponse(InputStream)} */
    protected boolean shouldParseBody(SimpleArrayMap<String, String> headers) {
        // Overriding this to return false also skips the HTTP status check in executeRequest, so
        // only a ReturnCode header can fail the call.
        return true;
    }

    /**
     * The constant's name() is sent as the HTTP request method.
     */
    public enum HttpMethod {
        GET, POST
    }
}
