/*
 * Handles a finished deletion request whose result carries no data. It picks a singular or plural
 * confirmation text from the number of deleted suggestions, shows it as a long toast and then
 * resets the fragment's pick handler.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.widget.Toast
import no.akt.aktbillett.R
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest
import no.calvadex.mobile.model.room.PurchaseWrapper

/**
 * A toast is shown to reflect that the deletion is complete and the pick handler is reset.
 */
internal class DeleteConfirmationCallback(
    private val context: Context,
    private val fragment: ListPurchasesFragment,
    private val suggestions: List<PurchaseWrapper>,
    dialogController: ExceptionDialogHelper,
    offlineSnackbarController: OfflineSnackbarController
) : SnackbarLoadingRequest<Unit>(context, fragment, dialogController, offlineSnackbarController) {
    override fun onData(data: Unit) {
        // Exactly one item uses the singular string with no argument; any other count, zero
        // included, uses the plural string with the count filled in, so 3 deleted items give the
        // plural text with 3.
        val text =
            if (suggestions.size == 1) {
                fragment.getString(R.string.delete_ticket_confirmation_singular)
            } else {
                fragment.getString(
                    R.string.delete_ticket_confirmation_plural,
                    suggestions.size
                )
            }

        Toast.makeText(context, text, Toast.LENGTH_LONG).show()

        fragment.pickPurchasesHandler.reset()
    }
}
