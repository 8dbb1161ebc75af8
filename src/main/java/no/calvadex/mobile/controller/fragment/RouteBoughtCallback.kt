/*
 * Decides what follows once associable tickets are loaded for the chosen route. An empty list of
 * available ids goes straight to TicketMachineController.onReturnPackage. Otherwise, when the
 * purchase has an associated ticket, one of three dialogs is shown, and its request code (3056,
 * 3054 or 3055) brings the answer back to the controller's onActivityResult. A dialog is skipped
 * when the fragment isn't ready or a dialog of that kind is already present, so repeated loads
 * don't stack dialogs.
 */
package no.calvadex.mobile.controller.fragment

import android.content.Context
import no.akt.aktbillett.R
import no.calvadex.mobile.model.action.association.AssociableTicketList
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.dialog.ConfirmDialog
import no.calvadex.mobile.dialog.DialogText
import no.calvadex.mobile.dialog.DismissDialog
import no.calvadex.mobile.dialog.SimpleTextDialog
import no.calvadex.mobile.i.datetime.FragmentUtilsKt.isReady

class RouteBoughtCallback(val controller: TicketMachineController, private val context: Context, fragment: FragmentControllerBase, dialogController: ExceptionDialogHelper, offlineSnackbarController: OfflineSnackbarController) : LoadingCallback<AssociableTicketList>(context, fragment, dialogController, offlineSnackbarController, 4050, null, R.string.dialog_loading_spinner) {
    override fun onDataLoaded(data: AssociableTicketList?) {
        val associableTicketList = data as AssociableTicketList
        // With no available ids, onReturnPackage looks the associated ticket up in the list
        // itself. It then shows the cannot-use dialog or applies the purchase.
        if (associableTicketList.getAvailableIds().size == 0) {
            controller.onReturnPackage(associableTicketList)
            return
        }

        if (controller.newPurchaseDetails.associatedTicket != null) {
            // If the associated ticket's own order id is among the available ids, only a dismiss
            // dialog is shown. Its 3056 result finishes the activity.
            if (controller.newPurchaseDetails.associatedTicket!!.state != null &&
                    associableTicketList.getAvailableIds().contains(controller.newPurchaseDetails.associatedTicket!!.state?.ticket?.orderId)) {
                // Can't buy additional ticket for same zones as current ticket
                if (!isReady(controller.fragment) || DismissDialog.find(
                        controller.parentManager) != null) {
                    return
                }

                val dialogText = DialogText()
                    .withTitle(this.context.getString(R.string.dialog_additionalTicket_alreadyConveringZone_single_title))
                    .withMessage(this.context.getString(R.string.dialog_additionalTicket_alreadyConveringZone_single_text))
                dialogText.positiveText = this.context.getString(R.string.ok)
                DismissDialog.newInstance(dialogText).showFor(controller.fragment, 3056)
            } else if (associableTicketList.getAvailableIds().size == 1) {
                if (!isReady(controller.fragment) || ConfirmDialog.findIn(
                        controller.parentManager) != null) {
                    return
                }
                val dialogText = DialogText()
                    .withTitle(this.context.getString(R.string.dialog_additionalTicket_alreadyConveringZone_single_title))
                    .withMessage(this.context.getString(R.string.dialog_additionalTicket_alreadyConveringZone_single_text))

                dialogText.positiveText = this.context.getString(R.string.dialog_additionalTicket_alreadyConveringZone_single_posBtn)
                dialogText.negativeText = this.context.getString(R.string.dialog_additionalTicket_alreadyConveringZone_single_negBtn)
                SimpleTextDialog.SimpleDialogFactory.create(dialogText).withReturnBundle(
                    associableTicketList.toBundle()).showFor(
                    controller.fragment,
                    3054)
            } else {
                // Several available tickets use the multiple-ticket texts and request code 3055.
                // For 3055, a result that is neither OK nor cancel opens the main screen instead
                // of a single ticket.
                if (!isReady(controller.fragment) || ConfirmDialog.findIn(
                        controller.parentManager) != null) {
                    return
                }
                val dialogText2 = DialogText()
                    .withTitle(this.context.getString(R.string.dialog_additionalTicket_alreadyConveringZone_multiple_title))
                    .withMessage(this.context.getString(R.string.dialog_additionalTicket_alreadyConveringZone_multiple_text))

                dialogText2.positiveText = this.context.getString(R.string.dialog_additionalTicket_alreadyConveringZone_multiple_posBtn)
                dialogText2.negativeText = this.context.getString(R.string.dialog_additionalTicket_alreadyConveringZone_multiple_negBtn)
                SimpleTextDialog.SimpleDialogFactory.create(dialogText2).withReturnBundle(
                    associableTicketList.toBundle()).showFor(
                    controller.fragment,
                    3055)
            }
        }
    }
}
