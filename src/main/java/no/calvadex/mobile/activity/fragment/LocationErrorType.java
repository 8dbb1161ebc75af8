/*
 * Three kinds of location error: disabled, denied, and denied with don't-ask-again.
 */
package no.calvadex.mobile.activity.fragment;

public enum LocationErrorType {
    DISABLED,
    DENIED,
    DENIED_DO_NOT_ASK_AGAIN;
}
