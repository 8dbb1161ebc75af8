/*
 * Holds the key/value metadata that a server error response lists under ErrorKeyValues, alongside
 * the code and endpoint path kept by its parent. parseMetadata fills the shared metadata map from
 * a response stream, and getLong, getString and hasOnlyCloseButton read it back. AppException's
 * retry checks call hasOnlyCloseButton and read the RetryAfter entry, so metadata has to be parsed
 * or added before those checks run.
 */
package no.calvadex.mobile.error;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import no.calvadex.mobile.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exceptions which originate from server code (thus carry certain type codes,
 * and additional message info to convey to the user)
 */
public final class AppServerException extends EndpointException {
    /**
     * For code 50, AppException.isRetryable parses this entry's value as a time and offers a retry
     * only once that moment has passed.
     */
    public static final String KEY_RETRY_AFTER = "RetryAfter";
    /**
     * Filled by parseMetadata and addMetadata; a later entry with an existing key overwrites the
     * earlier value.
     */
    public final HashMap<String, String> metadata = new HashMap<>();

    public AppServerException(int code, String endpointPart) {
        this(null, code, endpointPart);
    }

    public AppServerException(Throwable cause, int code, String endpointPart) {
        super(cause, code, endpointPart);
    }

    /**
     * A null stream leaves the metadata unchanged. Otherwise the whole body is read as UTF-8, and
     * it is parsed as JSON only when it mentions ErrorKeyValues.
     */
    public final void parseMetadata(InputStream dataStream) {
        if (dataStream == null) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        String line;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(dataStream, "UTF-8"), 8192);
            // Lines are joined without separators, which does not change the meaning of JSON
            // because line breaks there are only whitespace.
            while ((line = reader.readLine()) != null) { // NOPMD
                builder.append(line);
            }

            String responseData = builder.toString();

            // The substring check skips JSON parsing for bodies without the array, such as an
            // empty body or plain text.
            if (!TextUtils.isEmpty(responseData) && responseData.contains("ErrorKeyValues")) {
                JSONObject object = new JSONObject(responseData);
                Logger.logInfo("AppServerException", "Error object: " + object.toString(2));
                JSONArray metadataArray = object.getJSONArray("ErrorKeyValues");
                // Each pair is stored as soon as it is read, so pairs read before a failing entry
                // stay in the map.
                for (int i = 0; i < metadataArray.length(); i++) {
                    JSONObject jsonObject = metadataArray.getJSONObject(i);
                    metadata.put(jsonObject.getString("Key"), jsonObject.getString("Value"));
                }
                Logger.logInfo("AppServerException", "Parsed exception object: " + object.toString());
            }
        } catch (Exception e) {
            Logger.logInfo("AppServerException",
                    "Could not parse metadata to appServerException " + this.code + ". Response data: " + builder.toString()
            );

            // Built only so that it reports itself, since the CodeException constructor calls
            // report; it is not thrown, so the caller never sees a parse failure. Code 5013 uses
            // the Server JSON-error template.
            new CodeException(e, 5013);
        }
    }

    /** The ticket view's name for the code. */
    public final int getResponseCode() {
        return code;
    }

    /**
     * A missing key or a value that is not a valid long both give 0, for example "12x", so callers
     * cannot tell either case apart from a stored 0.
     */
    public final long getLong(String key) {
        if (!metadata.containsKey(key)) {
            return 0;
        }
        try {
            return Long.parseLong(metadata.get(key));
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * The value is trimmed, and a blank value is turned into null, so "  " and a missing key both
     * give null.
     */
    public final String getString(String key) {
        String value = null;
        if (metadata.containsKey(key)) {
            value = metadata.get(key).trim();
        }
        return "".equals(value) ? null : value;
    }

    /**
     * putAll overwrites entries that already exist with the same key.
     */
    public final void addMetadata(HashMap<String, String> metadataAddition) {
        metadata.putAll(metadataAddition);
    }

    /**
     * True only when the server offered a close button and no retry button; metadata that has both
     * keys gives false.
     */
    protected final boolean hasOnlyCloseButton() {
        return metadata.containsKey("CloseButton") && !metadata.containsKey("RetryButton");
    }
}
