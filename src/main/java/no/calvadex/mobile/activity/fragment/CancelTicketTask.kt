/*
 * Handles the result of a ticket cancellation for ViewTicketFragment. On success it logs a cancel
 * analytics event, and on failure it sends one server error code straight to the fragment's dialog
 * controller.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import no.calvadex.mobile.analytics.Analytics
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.DialogSnackbarLoadingRequest
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.model.room.TicketView

/**
 * Cancel ticket task.
 * Handles the result from cancellation of ticket
 */
class CancelTicketTask(
    private val context: Context,
    private val fragment: ViewTicketFragment,
    dialogController: ExceptionDialogHelper,
    snackbarController: OfflineSnackbarController
) : DialogSnackbarLoadingRequest<TicketView>(context, fragment, dialogController, snackbarController, 3043) {

    /**
     * The returned TicketView is not used; the event uses fragment.ticket as it stands when the
     * result arrives.
     */
    override fun onLoaded(data: TicketView) {
        //Ignore response from data layer.
        Analytics.logTicketUpdate(
            context,
            Analytics.AnalyticsEvents.TicketUpdateAction.CANCEL,
            fragment.ticket
        )
    }

    override fun onError(e: AppException) {
        // Any other error, including a server error with another code, goes to the base request's
        // handling.
        if (e is AppServerException && e.code == 932) {
            fragment.mDialogController.handleException(e)
        } else {
            super.onError(e)
        }

    }
}
