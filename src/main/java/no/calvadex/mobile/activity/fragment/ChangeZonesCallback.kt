/*
 * Reacts to loaded purchase details for the ticket shown in ViewTicketFragment by opening
 * ChangeZonesActivity, but only while that ticket's current status is VALID. The ticket and the
 * details reach the activity as bundles keyed by their class names, and the activity's result
 * returns to the fragment.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.content.Intent
import no.calvadex.mobile.activity.ChangeZonesActivity
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.model.ticket2.TicketModel.TicketHelper as TicketModel
import no.calvadex.mobile.model.ticket2.ValidStatus

/**
 * Loading callback that opens the change zones screen for a valid ticket.
 */
internal class ChangeZonesCallback(
    private val context: Context,
    private val fragment: ViewTicketFragment,
    dialogController: ExceptionDialogHelper,
    offlineSnackbarController: OfflineSnackbarController
) : LoadingCallback<NewPurchaseDetails>(
    context,
    fragment,
    dialogController,
    offlineSnackbarController,
    4048
) {

    override fun onDataLoaded(data: NewPurchaseDetails) {
        val ticket = fragment.ticket
        val fragmentContext = context
        // For any status other than VALID, nothing is started and no message is shown, so the
        // loaded data is dropped.
        if (TicketModel.currentStatus(ticket) == ValidStatus.VALID) {
            val intent = Intent(fragmentContext, ChangeZonesActivity::class.java)
            intent.putExtra(TicketWrapper.className, ticket.toBundle())
            intent.putExtra(NewPurchaseDetails.className, data.toBundle())
            // Started from the fragment, so its onActivityResult receives the outcome under
            // request code 2026.
            fragment.startActivityForResult(intent, 2026)
        }
    }
}
