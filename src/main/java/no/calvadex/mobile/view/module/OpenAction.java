/*
 * Public zero-argument Kotlin function that calls onOpen on its TicketActions whenever it is
 * invoked, and returns Unit.
 */
package no.calvadex.mobile.view.module;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class OpenAction extends Lambda implements Function0 {

    final TicketCardPanel.TicketActions actions;

    public OpenAction(TicketCardPanel.TicketActions actions) {
        super(0);
        this.actions = actions;
    }

    @Override
    public final Object invoke() {
        actions.onOpen();
        return Unit.INSTANCE;
    }
}
