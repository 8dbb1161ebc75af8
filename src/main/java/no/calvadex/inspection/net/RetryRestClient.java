/*
 * Returns every HTTP response as an HttpResponse instead of throwing on error statuses. Its
 * readResponse override picks the error stream for non-2xx codes, or an empty stream when there is
 * none, and the normal input stream otherwise. buildResponse then packs the body stream, the
 * status code and an integer Retry-After header into the HttpResponse. parseResponse also goes
 * through buildResponse, so both paths produce the same shape.
 */
package no.calvadex.inspection.net;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import no.a.a.service.HttpResponse;
import no.calvadex.mobile.util.Logger;

public class RetryRestClient extends RestClient {

    @Override
    protected Object parseResponse(InputStream body, Map headerFields, int statusCode) throws MalformedURLException {
        return buildResponse(body, headerFields, statusCode);
    }

    public RetryRestClient(Context context) {
        super(context);
    }

    /**
     * Sets body and statusCode on every call. returnCode is only set when Retry-After is present
     * and numeric; for example, "120" gives 120.
     */
    public HttpResponse buildResponse(InputStream body, Map<String, List<String>> headerFields, int statusCode) throws MalformedURLException {
        HttpResponse response = new HttpResponse();
        response.body = body;
        response.statusCode = statusCode;
        // Only the first Retry-After value is read. Values that are not integers, such as
        // HTTP-date values, are ignored.
        List<String> h = headerFields.get("Retry-After");
        if ((h != null) && (h.isEmpty() == false)) {
            try {
                response.returnCode = Integer.valueOf(h.get(0));
            } catch (NumberFormatException e) {
                // Leave returnCode unset.
            }
        }

        return response;
    }

    @Override
    protected final Object readResponse(HttpURLConnection con) throws IOException
    {
        BufferedInputStream body = null;
        final int code = con.getResponseCode();
        Integer.valueOf(code);
        int lastBeforeSuccess = 199;
        // Anything below 200 or above 299 takes the error path. For example, 503 reads the error
        // stream instead of throwing as the base class does.
        if ((code <= lastBeforeSuccess) || (code > 299))
        {
            Logger.logWarning("NodRestClient", "was error");
            InputStream err = con.getErrorStream();
            // getErrorStream can return null when the server sent no error body. An empty stream
            // is substituted so callers can read body without a null check.
            body = new BufferedInputStream(err != null ? err : new ByteArrayInputStream(new byte[0]));
        } else {
            body = new BufferedInputStream(con.getInputStream());
        }

        // The stream is returned still open, so the caller is responsible for reading and closing
        // it.
        Object localObject = buildResponse(body, con.getHeaderFields(), code);
        return localObject;
    }
}
