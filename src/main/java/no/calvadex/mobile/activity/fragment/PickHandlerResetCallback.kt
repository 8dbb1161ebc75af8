/*
 * Serves requests that return Unit and need only the pick handler reset on success; the dialog and
 * offline snackbar controllers are just forwarded to SnackbarLoadingRequest.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest

/**
 * Resets the pick handler when the request is completed.
 */
internal class PickHandlerResetCallback(
    context: Context,
    private val fragment: ListPurchasesFragment,
    dialogController: ExceptionDialogHelper,
    offlineSnackbarController: OfflineSnackbarController
) : SnackbarLoadingRequest<Unit>(context, fragment, dialogController, offlineSnackbarController) {
    override fun onData(data: Unit) {
        fragment.pickPurchasesHandler.reset()
    }
}
