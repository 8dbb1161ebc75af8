/*
 * Base class for endpoints whose reply is handled as one string. readResponse reads the whole body
 * as UTF-8 and, in debug builds, logs a masked, pretty-printed copy. It then passes the text to
 * the subclass's parseResponse. A parse failure that is not an AppException becomes
 * EndpointException 5013, which carries the path.
 */
package no.calvadex.mobile.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StringRestClient extends RestClient {
    public StringRestClient(ClientInfo request, CharSequence path) {
        super(request, path);
    }

    protected abstract void parseResponse(String result) throws JSONException;

    @Override protected void readResponse(InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8192);
            String line;

            // readLine drops line breaks, so a multi-line body is joined without separators. JSON
            // still parses this way, but newlines that carry meaning are lost.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            try {
                if (Logger.debuggable) {
                    // Logging works on a copy with phone numbers masked; parseResponse below still
                    // receives the unmasked text.
                    String content = Logger.maskPhoneNumber(stringBuilder.toString());

                    try {
                        if (content.length() > 0) {
                            if (content.charAt(0) == '{') {
                                String prettyString = new JSONObject(content).toString(4);
                                // When the indented form is longer than 2000 chars, printLongText
                                // logs the compact masked content instead of the indented one.
                                if (prettyString.length() > 2000) {
                                    Logger.printLongText("Json response: " + content);
                                } else {
                                    Logger.logInfo("RestClientStringReader", "Json response (" + content.length() + "b) : " + new JSONObject(prettyString));
                                }
                            } else if (content.charAt(0) == '[') {
                                Logger.logInfo("RestClientStringReader", "Json response (" + content.length() + "b) : " + new JSONArray(content).toString(4));
                            } else {
                                Logger.logInfo("RestClientStringReader", "Json response (" + content.length() + "b) : " + content);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.logInfo("RestClientStringReader", "Json response: " + content);
                        Logger.logThrowable("RestClientStringReader", "Printing content failed", ex);
                    }
                }

                parseResponse(stringBuilder.toString());
            } catch (Exception e) {
                if (e instanceof AppException) {
                    throw (AppException)e;
                } else {
                    throw new EndpointException(e, 5013, path.toString());
                }
            }

        } catch (IOException e) {
            // I/O errors while reading are rethrown unchanged. RestClient.executeRequest then maps
            // a SocketTimeoutException to 5010 and any other IOException to 5017.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
