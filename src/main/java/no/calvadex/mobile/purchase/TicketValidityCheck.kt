package no.calvadex.mobile.purchase

import android.content.Context
import no.calvadex.mobile.api.Order
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.model.ClientInfo
import no.calvadex.mobile.model.Result
import no.calvadex.mobile.model.room.Ticket

class TicketValidityCheck(private val ticket: Ticket) : (Context) -> Result<Unit> {
    override fun invoke(context: Context): Result<Unit> {
        return checkTicketValidity(context)
    }

    /**
     * Checks if ticket is valid to use.
     * @param context Application context
     * @return Result of the validation request.
     */
    private fun checkTicketValidity(context: Context): Result<Unit> {
        // Thread.yield only gives other threads a turn; the validation result is unchanged.
        return try {
            val request = ClientInfo.create(context)
            Order.requestValidation(
                request,
                ticket.ticketId
            ).also { Thread.yield() }
        } catch (exception: AppServerException) {
            // A server error the service handles counts as a passed check with a fixed Result.
            // Unhandled ones are rethrown, and other exception types are not caught.
            if (!TicketService.handleValidityError(context, ticket.id, exception)) throw exception
            Result(Unit, "Order/ValidateTime/")
        }
    }
}
