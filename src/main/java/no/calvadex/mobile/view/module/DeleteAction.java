/*
 * Kotlin Function0 that calls onDelete on the TicketActions given at construction each time it is
 * invoked.
 */
package no.calvadex.mobile.view.module;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DeleteAction extends Lambda implements Function0 {

    final TicketCardPanel.TicketActions actions;

    DeleteAction(TicketCardPanel.TicketActions actions) {
        // super(0) records the function's arity: it takes no arguments.
        super(0);
        this.actions = actions;
    }

    @Override
    public final Object invoke() {
        actions.onDelete();
        return Unit.INSTANCE;
    }
}
