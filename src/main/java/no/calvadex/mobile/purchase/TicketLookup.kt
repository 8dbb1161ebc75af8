/*
 * Wraps TicketService.lookupTicket for one fixed ticket as a function that takes a Context and may
 * return null.
 */
package no.calvadex.mobile.purchase

import android.content.Context
import no.calvadex.mobile.model.room.Ticket

class TicketLookup(private val ticket: Ticket) : (Context) -> Ticket? {
    override fun invoke(context: Context): Ticket? {
        return TicketService.Companion.lookupTicket(context, ticket)
    }
}
