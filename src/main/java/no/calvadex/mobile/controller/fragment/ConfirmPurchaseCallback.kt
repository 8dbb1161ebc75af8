package no.calvadex.mobile.controller.fragment

import android.content.Context
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.network.task.callback.ConfirmPurchaseBase

/**
 * Passes the details from ConfirmPurchaseBase to onConfirmPurchase, which opens the confirm screen
 * unless the activity is finishing.
 */
class ConfirmPurchaseCallback(controller: TicketMachineController, context: Context, fragment: FragmentControllerBase, dialogController: ExceptionDialogHelper, snackbarController: OfflineSnackbarController) : ConfirmPurchaseBase(context, fragment, dialogController, snackbarController) {
    private var controller: TicketMachineController = controller

    override fun onResult(data: Any?) {
        val details = data as NewPurchaseDetails
        TicketMachineController.onConfirmPurchase(controller, details)
    }

}
