/*
 * Supplies the title, message and button texts for a location permission dialog, choosing between
 * a caller-supplied DialogText and the string resources of a LocationPermissionState. Each getter
 * checks customText first and only falls back to resolving the state's resource ids against the
 * given Resources; the never-ask-again text always comes from the state. The enum holds one fixed
 * set of resource ids, a numeric code and a dismissable flag per case.
 */
package no.calvadex.mobile.model;

import android.content.res.Resources;

import no.akt.aktbillett.R;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.util.AlertInfo;

public final class LocationPermissionMessage {

    public final AppException permissionInfo;
    public final LocationPermissionState state;
    /**
     * Optional override; when non-null, title, message and positive button text come from it
     * instead of the state.
     */
    private final DialogText customText;

    public LocationPermissionMessage(LocationPermissionState state, AppException permissionInfo,
                                     DialogText customText) {
        this.state = state;
        this.permissionInfo = permissionInfo;
        this.customText = customText;
    }

    /**
     * Without custom text or an error, every getter falls back to the state's resources.
     */
    public LocationPermissionMessage(LocationPermissionState state) {
        this.state = state;
        this.permissionInfo = null;
        this.customText = null;
    }

    /**
     * The cast means a custom DialogText must actually be an AlertInfo; any other subtype throws
     * ClassCastException here and in getMessage.
     */
    public CharSequence getTitle(Resources resources) {
        if (customText != null) {
            return ((AlertInfo) customText).title;
        }
        return resources.getString(state.titleRes);
    }

    public CharSequence getMessage(Resources resources) {
        if (customText != null) {
            return ((AlertInfo) customText).message;
        }
        // With args, each arg id is first resolved to its own string and the results fill the
        // message's format placeholders; for EXCEPTION the two arg strings are passed, in array
        // order, into the error-code message.
        if (state.messageArgs == null) {
            return resources.getString(state.messageRes);
        } else {
            CharSequence[] args = new CharSequence[state.messageArgs.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = resources.getString(state.messageArgs[i]);
            }
            return resources.getString(state.messageRes, (Object[]) args);
        }
    }

    public CharSequence getPositiveButtonText(Resources resources) {
        if (customText != null) {
            return customText.positiveText;
        }
        return resources.getString(state.positiveButtonRes);
    }

    /**
     * Unlike the other getters, ignores customText and always reads the state's resource.
     */
    public CharSequence getNeverAskAgainText(Resources resources) {
        return resources.getString(state.neverAskAgainRes);
    }

    public enum LocationPermissionState {
        DISABLED(
                1,
                R.string.location_disabled_title,
                R.string.location_disabled_message,
                null,
                R.string.location_disabled_posBtn,
                R.string.never_ask_again,
                true
        ),
        DENIED(
                2,
                R.string.location_denied_title,
                R.string.location_denied_message,
                null,
                R.string.location_denied_posBtn,
                R.string.never_ask_again,
                true
        ),
        PLAY_UPGRADE_REQUIRED(
                3,
                R.string.location_upgrade_play_title,
                R.string.location_upgrade_play_message,
                null,
                R.string.location_upgrade_play_posBtn,
                R.string.never_ask_again,
                true
        ),
        PLAY_UNAVAILABLE(
                4,
                R.string.location_missing_play_title,
                R.string.location_missing_play_message,
                null,
                R.string.location_missing_play_posBtn,
                R.string.never_ask_again,
                true
        ),
        /**
         * The only case with message args and the only one not dismissable; its never-ask-again
         * slot holds a close label rather than the shared never-ask-again string.
         */
        EXCEPTION(
                5,
                R.string.exception_default_title,
                R.string.exception_default_with_errorcode,
                new int[]{R.string.app_cs_owner_possessive, R.string.owner_phone_number_pretty_format},
                R.string.dialog_retry_okbtn,
                R.string.close,
                false
        ),
        /**
         * Same title and message as DENIED; only the code and the positive button, which points to
         * settings, differ.
         */
        DENIED_NO_NOT_ASK_AGAIN(
                6,
                R.string.location_denied_title,
                R.string.location_denied_message,
                null,
                R.string.view_settings,
                R.string.never_ask_again,
                true
        );

        /**
         * Codes run 1 to 6 in declaration order, each equal to ordinal() plus one.
         */
        public final int code;
        public final boolean dismissable;
        final int titleRes, messageRes, neverAskAgainRes;
        final int[] messageArgs;
        final int positiveButtonRes;

        LocationPermissionState(int code, int titleRes, int messageRes,
                                int[] messageArgs, int positiveButtonRes, int neverAskAgainRes,
                                boolean dismissable) {
            this.code = code;
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.messageArgs = messageArgs;
            this.positiveButtonRes = positiveButtonRes;
            this.neverAskAgainRes = neverAskAgainRes;
            this.dismissable = dismissable;
        }
    }
}
