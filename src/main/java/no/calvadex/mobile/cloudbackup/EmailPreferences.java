/*
 * Stores the user's email address in its string form under Email.Address; the other two read
 * methods return the same as getEmailAddress.
 */
package no.calvadex.mobile.cloudbackup;

import android.content.Context;

import no.calvadex.mobile.model.EmailAddress;

public final class EmailPreferences extends BasePreferences {
    /** The name the screens use for getEmailAddress. */
    public static EmailAddress readEmailAddress(final Context context) {
        return getEmailAddress(context);
    }

    /** The settings screens' name for getEmailAddress. */
    public static EmailAddress createListener(final Context context) {
        return getEmailAddress(context);
    }

    public static EmailAddress getEmailAddress(final Context context) {
        // When nothing is stored, the EmailAddress is built from null.
        return new EmailAddress(getString2("Email.Address", context));
    }

    public static void setEmailAddress(final EmailAddress emailAddress, final Context context) {
        // emailAddress must not be null, as its string form is stored.
        putString2("Email.Address", emailAddress.toString(), context);
    }
}
