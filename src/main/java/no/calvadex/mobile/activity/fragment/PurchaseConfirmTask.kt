/*
 * Takes the loaded purchase details for buying a new ticket from the view-ticket screen and sets
 * their start date from the ticket being shown. It then opens the purchase confirmation screen
 * with those details.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.model.ticket2.TicketModel.TicketHelper as TicketModel
import no.calvadex.mobile.model.ticket2.ValidStatus
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.util.DateUtils

/**
 * Purchase confirm task.
 * Handles transfer from view ticket to purchase confirmation
 */
class PurchaseConfirmTask(
        private val context: Context,
        private val fragment: ViewTicketFragment,
        dialogController: ExceptionDialogHelper,
        snackbarController: OfflineSnackbarController
) : LoadingCallback<NewPurchaseDetails>(
        context,
        fragment,
        dialogController,
        snackbarController,
        4048
) {
    override fun onDataLoaded(data: NewPurchaseDetails) {
        val status = TicketModel.currentStatus(fragment.ticket)
        // A cancelled or reconstructed ticket gives its creation time as the start. Any other
        // status starts the new purchase at the moment the current ticket expires.
        val startDate = if (status == ValidStatus.CANCELLED || status == ValidStatus.RECONSTRUCTED) {
            fragment.ticket.createdMs
        } else {
            fragment.ticket.expiryMs
        }

        // The start date is written into the loaded details before they go into the intent, so the
        // confirmation screen receives it.
        data.startDate = DateUtils.DateCalculations.calendarForMillis(startDate)
        fragment.startActivity(
                ConfirmPurchaseFragment.createActivityIntent(context, data)
        )
    }

}
