/*
 * Sends a validate-time request to the server and returns the outcome as a Holder. A server error
 * is first offered to TicketService.handleValidityError.
 */
package no.calvadex.mobile.purchase

import android.content.Context
import no.calvadex.mobile.api.RestClient
import no.calvadex.mobile.api.ValidateTimeCallback
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.model.ClientInfo
import no.calvadex.mobile.model.Holder
import no.calvadex.mobile.model.room.Ticket

class TicketValidityCheck(private val ticket: Ticket) : (Context) -> Holder<Unit> {
    override fun invoke(context: Context): Holder<Unit> {
        return checkTicketValidity(context)
    }

    /**
     * Checks if ticket is valid to use.
     * @param context Application context
     * @return Result of the validation request.
     */
    private fun checkTicketValidity(context: Context): Holder<Unit> {
        return try {
            val request = ClientInfo.create(context)
            ValidateTimeCallback(
                request
            ).sendToServer(RestClient.HttpMethod.GET).also { Thread.yield() }
            // A success and a handled error both produce this same Holder, so callers cannot tell
            // them apart.
            Holder(Unit, "Order/ValidateTime/")
        } catch (exception: AppServerException) {
            // An error the handler rejects is rethrown to the caller unchanged.
            if (!TicketService.Companion.handleValidityError(context, ticket.id, exception)) throw exception
            Holder(Unit, "Order/ValidateTime/")
        }
    }
}
