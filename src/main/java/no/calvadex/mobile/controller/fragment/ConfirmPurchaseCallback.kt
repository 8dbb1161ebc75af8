/*
 * Receives the purchase details loaded once an associable ticket is applied and passes them to
 * TicketMachineController.onConfirmPurchase, which opens the confirmation screen unless the
 * activity is finishing. The loading spinner, error dialogs and offline snackbar come from the
 * SnackbarLoadingRequest base.
 */
package no.calvadex.mobile.controller.fragment

import android.content.Context
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest
import no.akt.aktbillett.R

class ConfirmPurchaseCallback(controller: TicketMachineController, context: Context, fragment: FragmentControllerBase, dialogController: ExceptionDialogHelper, snackbarController: OfflineSnackbarController) : SnackbarLoadingRequest<NewPurchaseDetails>(context, fragment, dialogController, snackbarController, R.string.dialog_loading_spinner) {
    private var controller: TicketMachineController = controller

    override fun onData(data: NewPurchaseDetails?) {
        val details = data as NewPurchaseDetails
        TicketMachineController.onConfirmPurchase(controller, details)
    }

}
