/*
 * Turns loaded NewPurchaseDetails into a ticket machine intent built by TicketMachineFragment and
 * started through the fragment. It follows the same pattern as ConfirmPurchaseCallback but uses a
 * different fixed code and logs no analytics. Failure handling is left to the LoadingCallback
 * base.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.os.Bundle
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.purchase.NewPurchaseDetails

/**
 * Launches intent to purchase a ticket
 */
internal class TicketMachineCallback(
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
    4075,
    savedInstanceState
) {
    override fun onDataLoaded(data: NewPurchaseDetails) {
        val intent = TicketMachineFragment.createIntent(context, data, false)
        fragment.startTicketMachine(intent)
    }
}
