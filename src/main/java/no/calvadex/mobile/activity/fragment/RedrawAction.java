package no.calvadex.mobile.activity.fragment;

import a.t;

/**
 * Stateless callback with no effect, shared through INSTANCE as submitList's last argument.
 */
final class RedrawAction extends a.f.b.h implements a.f.a.a_2 {
    public static final RedrawAction INSTANCE = new RedrawAction();

    @Override
    public final Object a() {
        return t.a;
    }

    RedrawAction() {
        super(0);
    }
}
