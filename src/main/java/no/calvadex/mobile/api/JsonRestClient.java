/*
 * Base class for endpoints whose reply is read as a stream of JSON tokens. RestClient hands over
 * the response stream, readResponse wraps it in a buffered UTF-8 JsonReader, and the subclass
 * consumes it in parseJson.
 */
package no.calvadex.mobile.api;

import android.util.JsonReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.CodeException;

public abstract class JsonRestClient extends RestClient {

    public JsonRestClient(ClientInfo request, CharSequence path) {
        super(request, path);
    }

    /** Parses the response body from the given reader. */
    protected abstract void parseJson(JsonReader r) throws IOException;

    /**
     * Final, so subclasses cannot bypass the error mapping. An AppException raised while parsing
     * passes through unchanged, any other exception becomes CodeException 5013, and the reader is
     * closed in every case.
     */
    @Override protected final void readResponse(InputStream stream) {
        try {
            final JsonReader reader = new JsonReader(new InputStreamReader(new BufferedInputStream(stream, 8192), "UTF-8"));

            try {
                parseJson(reader);
            } catch (Exception ex) {
                if (ex instanceof AppException) {
                    throw (AppException)ex;
                } else {
                    throw new CodeException(ex, 5013);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // I/O errors from creating or closing the reader are rethrown as they are, without
            // wrapping, even though readResponse declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
