package no.calvadex.mobile.activity.fragment

import kotlin.jvm.functions.Function0
import no.calvadex.mobile.model.room.TicketView

/**
 * Zero-argument callback that redraws a captured ticket on the fragment, calling redraw without
 * the flag that RedrawTicketNowAction passes.
 */
class RedrawTicketAction(
        private val fragment: ViewTicketFragment,
        private val ticket: TicketView
) : Function0<Unit> {

    override operator fun invoke() {
        fragment.redraw(ticket)
    }
}
