package no.calvadex.mobile.activity.fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.SnackbarController;

/* package private */
final class FragmentSnackbarFactory extends Lambda implements Function0 {

    public final static FragmentSnackbarFactory INSTANCE = new FragmentSnackbarFactory();

    @Override
    public final Object invoke() {
        return new SnackbarController();
    }

    FragmentSnackbarFactory() {
        super(0);
    }
}
