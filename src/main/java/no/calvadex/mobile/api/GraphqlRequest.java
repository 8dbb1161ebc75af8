/*
 * Sends one HTTP request and hands the reply text to a subclass, which implements only onResponse.
 * execute checks connectivity, then opens a connection with fixed timeouts and JSON headers. It
 * writes the body only for POST, reads the whole reply as UTF-8 and passes it to onResponse. It
 * disconnects on every path.
 */
package no.calvadex.mobile.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import no.calvadex.mobile.environment.Environment;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.error.ExceptionSentinel;
import no.calvadex.mobile.util.Locales;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the journey planner's GraphQL endpoint: the body ({query, variables}) is sent to
 * Environment's enturUrl + path and the reply text goes to {@link #onResponse(String)}.
 * Failures leave as EndpointExceptions with the codes RestClient uses.
 */
public abstract class GraphqlRequest {
    protected final Context context;
    protected final String path;

    public GraphqlRequest(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    /** Reads the reply body. */
    protected abstract void onResponse(String json) throws JSONException;

    public final void execute(Method method, JSONObject body) {
        // With no network, AppException is thrown before any connection is opened, outside the
        // try, so it is never wrapped.
        if (!Locales.isNetworkConnected(context))
            throw new AppException(new ExceptionSentinel());

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(Environment.current().enturUrl + path).openConnection();
            // Reads may wait 40 s and connects 15 s. Going past either raises
            // SocketTimeoutException, which is mapped to 5010 below.
            conn.setReadTimeout(40000);
            conn.setConnectTimeout(15000);
            conn.setUseCaches(false);
            conn.setRequestMethod(method.name());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            // GET never sends a body, and a POST with a null body sends none either.
            if (method == Method.POST && body != null) {
                conn.setDoOutput(true);
                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                osw.write(body.toString());
                osw.close();
            }

            int responseCode = conn.getResponseCode();
            // Any status but 200, including 201 or 204, is rejected with code 5018 before the body
            // is read.
            if (responseCode != 200) {
                throw new EndpointException(5018, path);
            }

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8192);
            try {
                String line;
                // readLine drops line breaks, so a multi-line reply is joined together. For JSON
                // this only removes whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                reader.close();
            }

            try {
                onResponse(sb.toString());
            } catch (JSONException e) {
                throw new EndpointException(e, 5013, path);
            }
        } catch (SocketTimeoutException ex) {
            throw new EndpointException(ex, 5010, path);
        } catch (AppException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new EndpointException(ex, 5017, path);
        } finally {
            // conn is null only when building the URL or opening the connection failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * name() is sent as the HTTP request method, so each constant must be a valid method name.
     */
    public enum Method {
        GET, POST
    }
}
