/*
 * Kotlin function object that returns a new SnackbarController on each invoke.
 * BottomSheetFragmentBase gives FACTORY to a lazy, so each fragment builds its own controller
 * once.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import no.calvadex.mobile.model.SnackbarController;

final class FragmentSnackbarFactory extends Lambda implements Function0 {
    public static final FragmentSnackbarFactory FACTORY = new FragmentSnackbarFactory();
    public final static FragmentSnackbarFactory INSTANCE = new FragmentSnackbarFactory();

    FragmentSnackbarFactory() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return new SnackbarController();
    }
}
