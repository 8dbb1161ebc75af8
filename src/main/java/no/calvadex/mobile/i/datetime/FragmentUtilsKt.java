/*
 * Reports a fragment as usable only when it is added, its view exists and it has an activity;
 * isActive and isReady give identical results.
 */
package no.calvadex.mobile.i.datetime;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentUtilsKt {
    /** The ticket view's name for isReady. */
    public static final boolean isActive(Fragment fragment) {
        return isReady(fragment);
    }

    public static final boolean isReady(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "<this>");
        return fragment.isAdded() && fragment.getView() != null && fragment.getActivity() != null;
    }
}
