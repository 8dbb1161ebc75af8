/*
 * Replaces placeholders in a DialogText's title and message with the instance name, a customer
 * service link, the app name, the error's display key and its formatted time. fillPlaceholders
 * passes the input on unchanged when neither text contains a known placeholder. Otherwise it first
 * resolves and caches the instance name in appId, because replacePlaceholders requires that value.
 * The callback always runs synchronously and receives the same DialogText object, or null for null
 * input.
 */
package no.calvadex.mobile.error2;

import android.content.Context;

import no.akt.aktbillett.R;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.loader.Callback;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.PhoneLinks;

/**
 * A formatter which will insert values into an initial string, such as phone
 * number and moment into the actual message to be displayed.
 */
public final class ErrorMessageFormatter {
    // Placeholders whose presence in the title or message triggers substitution
    private static final String[] PLACEHOLDERS = {"${feilkode}", "${appid}",
            "${currentTime}", "${cs}", "${appName}"};
    private final Context context;
    /**
     * Instance name cached per formatter, resolved by the first call that finds a placeholder; it
     * falls back to "-" when the lookup throws or returns an empty string.
     */
    private String appId;

    protected ErrorMessageFormatter(Context context) {
        this.context = context;
    }

    protected final void fillPlaceholders(DialogText messages, TimedError timedError,
                                          Callback<DialogText> formatterCallback) { // NOPMD

        if (messages == null) {
            formatterCallback.callback(null);
            return;
        }

        // A null title or message counts as empty text, so the contains checks below need no null
        // guard.
        String titleString = messages.title != null ? messages.title.toString() : "";
        String messageString = messages.message != null ? messages.message.toString() : "";

        boolean hasPlaceholders = false;

        // The search stops at the first hit; for example, the message "Error ${feilkode}" sets
        // hasPlaceholders to true.
        for (String key : PLACEHOLDERS) {
            if (titleString.contains(key) || messageString.contains(key)) {
                hasPlaceholders = true;
                break;
            }
        }

        if (!hasPlaceholders) {
            formatterCallback.callback(messages);
            return;
        }

        if (appId == null) {
            try {
                appId = InstanceNamePrefs.Companion.getInstanceName(this.context);
            } catch (Exception e) {
                appId = "-";
            }

            if (appId.isEmpty()) {
                appId = "-";
            }

            applyPlaceholders(messages, timedError);
            formatterCallback.callback(messages);
        } else {
            applyPlaceholders(messages, timedError);
            formatterCallback.callback(messages);
        }
    }

    private void applyPlaceholders(DialogText error, TimedError timedError) {
        // The values returned by withTitle and withMessage are not kept, so this step relies on
        // those calls changing error itself.
        error.withTitle(replacePlaceholders(error.title, timedError));
        error.withMessage(replacePlaceholders(error.message, timedError));
    }

    /**
     * Replaces placeholders in the given message.
     *
     * @param message string to format
     * @return formatted string
     */
    private CharSequence replacePlaceholders(CharSequence message, TimedError error) {
        // appId is set by fillPlaceholders before it gets here, so this method must only be
        // reached through that path.
        if (appId == null) {
            throw new IllegalArgumentException("App-ID cannot be null");
        }

        if (message == null) {
            return null;
        }

        // The replacements work on plain strings, so any styling spans on the incoming
        // CharSequence are lost.
        CharSequence messageString = message.toString().replace("${appid}", appId);

        // ${cs} becomes the customer_service_link string resource, formatted with the owner's call
        // URI, the owner possessive text and the formatted phone number.
        messageString = messageString.toString().replace(
                "${cs}",
                this.context.getString(
                        R.string.customer_service_link,
                        PhoneLinks.ownerCallUri(this.context),
                        this.context.getString(R.string.app_cs_owner_possessive),
                        this.context.getString(R.string.owner_phone_number_pretty_format)));

        messageString = messageString.toString().replace(
                "${appName}", this.context.getString(R.string.app_name));

        // Without a TimedError, ${feilkode} and ${currentTime} stay in the text, and
        // ${currentTime} also stays when the timestamp is null.
        if (error != null) {
            // The display key has the form typeId-code-endpoint, for example "3-1009-0" when the
            // error has no path.
            messageString = messageString.toString().replace("${feilkode}", error.error.displayKey);
            if (error.timestamp != null && messageString.toString().contains("${currentTime}")) {
                messageString = messageString.toString().replace("${currentTime}",
                        DateFormats.formatDateAndTime(error.timestamp, this.context));
            }
        }

        return messageString;
    }
}
