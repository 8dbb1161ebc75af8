/*
 * A shared no-argument callback that does nothing and returns Unit, for calls that need a
 * Function0.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.Unit;

final class RedrawAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final RedrawAction INSTANCE = new RedrawAction();

    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }

    RedrawAction() {
        super(0);
    }
}
