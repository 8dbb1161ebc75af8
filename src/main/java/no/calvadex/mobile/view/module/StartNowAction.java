/*
 * Wraps TicketActions.onStartNow as a zero-argument Kotlin function, so that the start-now row can
 * call it on click.
 */
package no.calvadex.mobile.view.module;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class StartNowAction extends Lambda implements Function0 {

    final TicketCardPanel.TicketActions actions;

    StartNowAction(TicketCardPanel.TicketActions actions) {
        super(0);
        this.actions = actions;
    }

    @Override
    public final Object invoke() {
        actions.onStartNow();
        return Unit.INSTANCE;
    }
}
