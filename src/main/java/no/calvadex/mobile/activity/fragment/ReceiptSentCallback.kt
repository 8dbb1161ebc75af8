/*
 * Completes the e-mail receipt request for the selected suggestions. LoadingCallback is given the
 * usual controllers, a fixed code, the saved state and the caller's destroyPickMode value, and
 * onDataLoaded turns the Unit result into a user message, a log line and a pick handler reset.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.os.Bundle
import no.akt.aktbillett.R
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.model.room.PurchaseWrapper
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.SnackbarUtils

/**
 * Once the receipts have been sent by e-mail, a message letting the user know is shown and the
 * pick handler is reset.
 */
internal class ReceiptSentCallback(
    private val context: Context,
    private val fragment: ListPurchasesFragment,
    private val suggestions: List<PurchaseWrapper>,
    dialogController: ExceptionDialogHelper,
    offlineSnackbarController: OfflineSnackbarController,
    savedInstanceState: Bundle,
    destroyPickMode: Int
) : LoadingCallback<Unit>(
    context,
    fragment,
    dialogController,
    offlineSnackbarController,
    4007,
    savedInstanceState,
    destroyPickMode
) {
    override fun onDataLoaded(data: Unit) {
        // Exactly one suggestion selects the singular message; zero or several select the plural
        // one, which takes no count argument here.
        val messageId = if (suggestions.size == 1) {
            R.string.receipt_sent_singular
        } else {
            R.string.receipt_sent_plural
        }

        fragment.fragmentSnackbar.show(
            SnackbarUtils.showSnackbar(
                messageId,
                fragment
            )
        )
        Logger.logInfo(ListPurchasesFragment.TAG, "Receipts sent on email")

        // The reset comes after the message and the log line, as the last step.
        fragment.pickPurchasesHandler.reset()
    }
}
