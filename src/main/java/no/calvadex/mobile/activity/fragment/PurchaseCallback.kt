/*
 * Opens the ticket machine screen with the purchase details that the loading base class hands
 * over, using ViewTicketFragment as the host.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.purchase.NewPurchaseDetails

/**
 * Loading callback that opens the ticket machine screen with the loaded purchase details.
 */
internal class PurchaseCallback(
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
        // A fragment that is no longer attached has no context; the loaded data is then discarded
        // and nothing is opened.
        val fragContext = fragment.context ?: return

        fragment.startActivity(
            TicketMachineFragment.createIntent(
                fragContext,
                data,
                false
            )
        )
    }
}
