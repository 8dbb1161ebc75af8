/*
 * Connects a loading request for NewPurchaseDetails to the confirmation screen. The base
 * LoadingCallback is given the context, fragment, dialog and offline-snackbar controllers, a fixed
 * code and the saved state, and only onDataLoaded is overridden here.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.os.Bundle
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.analytics.TicketAnalytics

/**
 * Logs the quick buy and opens the purchase confirmation for the loaded purchase details.
 */
internal class ConfirmPurchaseCallback(
    private val context: Context,
    private val fragment: ListPurchasesFragment,
    dialogController: ExceptionDialogHelper,
    offlineSnackbarController: OfflineSnackbarController,
    savedInstanceState: Bundle
) : LoadingCallback<NewPurchaseDetails>(
    context,
    fragment,
    dialogController,
    offlineSnackbarController,
    4076,
    savedInstanceState
) {
    /**
     * The analytics event is logged before the intent is built, so it is recorded even if starting
     * the screen fails afterwards.
     */
    override fun onDataLoaded(data: NewPurchaseDetails) {
        TicketAnalytics.TicketEvents.logQuickBuyClicked(
            context,
            TicketAnalytics.TicketEvents.TicketSource.QUICK_BUY
        )
        // The intent is started through fragment.startTicketMachine, the same path
        // TicketMachineCallback uses, not through startActivity.
        val intent = ConfirmPurchaseFragment.createActivityIntent(context, data)
        fragment.startTicketMachine(intent)
    }
}
