/*
 * Looks up a user-facing title and message for an ErrorCode in two CSV assets, off the main
 * thread. A mapping file links code patterns to a title key and a message key, and a strings file
 * chosen by locale links those keys to text. Both files are pipe-separated, skip empty lines and
 * lines starting with #, and may begin with a byte order mark. load stores the callback in a
 * shared field that each MappingLookupTask copies when it is created, and the task reports exactly
 * one of onError, onSuccess or onEmpty on the main thread.
 */
package no.calvadex.mobile.error2;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Pattern;

import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.AssetReader;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

/**
 * An error message lookup object, which abstracts the loading process of error
 * message strings from a CSV source file.
 */
public final class ErrorMessageLoader {
    final AssetReader fileSource;
    final String stringsFile;
    /**
     * The latest load call's callback; each task keeps the one given with it.
     */
    MessageCallback callback;

    /**
     * Creates a loader with given file source, and appropriate locale.
     *
     * @param fileSource the file source to load error messages from
     * @param locale     the locale used to determine whether to look up norwegian, or
     *                   english mappings
     */
    protected ErrorMessageLoader(AssetReader fileSource, Locale locale) {
        this.fileSource = fileSource;
        // A Norwegian locale picks the _no strings file; every other locale uses the _en file.
        if (Locales.isNorwegian(locale)) {
            this.stringsFile = "error_messages/error_message_strings_no.csv";
        } else {
            this.stringsFile = "error_messages/error_message_strings_en.csv";
        }
    }

    protected final void load(ErrorCode errorCode, MessageCallback callback) {
        // This must be set before the task is created, because the task copies the field in its
        // initializer.
        this.callback = callback;
        new MappingLookupTask().execute(errorCode);
    }

    /**
     * An async lookup task for error code mappings (error code -> message string
     * keys)
     */
    final class MappingLookupTask extends AsyncTask<ErrorCode, Void, Void> {
        /**
         * Copied at construction, so an overlapping load that replaces the shared field does not
         * redirect this task's result.
         */
        private final MessageCallback callback = ErrorMessageLoader.this.callback;
        private AlertInfo result;
        private Exception failure;
        private ErrorCode request;

        @Override
        protected Void doInBackground(ErrorCode... codes) {
            BufferedReader reader = null;
            String line;
            try {
                reader = new BufferedReader(new InputStreamReader(
                        fileSource.openAsset("error_messages/error_message_mapping.csv")
                ));
                boolean firstLine = true;
                // Only the first code passed to execute is looked up.
                request = codes[0];
                // Iterate the mapping file line by line, and parse all suitable found
                // codes into error message keys
                while ((line = reader.readLine()) != null && this.result == null) {
                    if (firstLine) {
                        line = line.replace("\uFEFF", "");  // Strip byte order mark
                        firstLine = false;
                    }
                    if (line.startsWith("#") || line.length() == 0) continue;
                    String[] lineParts = line.split("\\|");
                    String mapCode = lineParts[0];

                    // A two-part map code is compared with the request key minus its last segment;
                    // for example "3-1009-0" becomes "3-1009". Other map codes are compared with
                    // the full key.
                    String errorKey =
                            mapCode.split("-").length == 2 ?
                                request.key.substring(0, request.key.lastIndexOf("-")) :
                                request.key;

                    if (mapCode.equals(errorKey)) {
                        // If the mapped keys are not found in the strings file, result stays null
                        // and the scan goes on to later lines.
                        result = parseMappingLine(lineParts);
                    } else {
                        // Each "x" stands for one or more digits; for example, "3-x" matches
                        // "3-1009".
                        boolean matches = Pattern.matches(mapCode.replace("x", "\\d+"), errorKey);
                        if (matches) {
                            result = parseMappingLine(lineParts);
                        }
                    }
                }

                if (this.result == null) {
                    Logger.logDebug("ErrorMessageFileMapper",
                            "Could not find error message for error code: " + this.request.key);
                }
            } catch (Exception e) {
                // Any failure, such as a missing asset or a mapping line with fewer than three
                // fields, is wrapped here and later passed to onError.
                this.failure = new RuntimeException(
                        "Exception while looking up error message", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) { //NOPMD
                        if (Logger.debuggable) {
                            ignored.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Expects the fields in the order code, title key, message key.
         */
        private AlertInfo parseMappingLine(String[] lineParts) throws IOException {
            String titleKey = lineParts[1];
            String messageKey = lineParts[2];

            return findMessagePair(titleKey, messageKey);
        }

        /**
         * Stops reading once both keys have been found. If only one key is found, the other side
         * of the AlertInfo is null; if neither is found, the method returns null.
         */
        private AlertInfo findMessagePair(String titleKey, String messageKey) throws IOException {
            BufferedReader reader = null;
            boolean firstLine = true;
            String message = null;
            String title = null;
            String line;

            try {
                reader = new BufferedReader(new InputStreamReader(fileSource
                        .openAsset(stringsFile)));

                while ((line = reader.readLine()) != null && (title == null || message == null)) {
                    if (firstLine) {
                        line = line.replace("\uFEFF", "");  // Strip byte order mark
                        firstLine = false;
                    }
                    if (line.startsWith("#") || line.length() == 0) continue;

                    String[] lineParts = line.split("\\|");
                    // When the title key and the message key are equal, only title is filled,
                    // because this branch is checked first.
                    if (lineParts[0].equals(titleKey)) {
                        title = lineParts[1];
                    } else if (lineParts[0].equals(messageKey)) {
                        message = lineParts[1];
                    }
                }

                return (title != null || message != null) ? new AlertInfo(title, message) : null;
            } finally {
                if (reader != null) {
                    try { // NOPMD
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) { //NOPMD
                        if (Logger.debuggable) {
                            ignored.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A failure takes precedence over any partial result.
            if (this.failure != null) {
                callback.onError(this.failure);
            } else if (result != null) {
                callback.onSuccess(this.result);
            } else {
                callback.onEmpty();
            }

        }
    }

    /**
     * The callback used for loading error messages.
     */
    protected interface MessageCallback {
        /**
         * Either title or message may be null.
         */
        void onSuccess(AlertInfo messages);

        /**
         * Called when no mapping line led to any string.
         */
        void onEmpty();

        /**
         * Receives the wrapped lookup failure.
         */
        void onError(Exception e);
    }
}
