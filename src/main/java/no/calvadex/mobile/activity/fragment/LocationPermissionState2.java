package no.calvadex.mobile.activity.fragment;

public enum LocationPermissionState2 {
    DISABLED,
    DENIED,
    DENIED_DO_NOT_ASK_AGAIN;
}
