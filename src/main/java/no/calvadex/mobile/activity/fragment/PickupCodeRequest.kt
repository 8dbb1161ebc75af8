package no.calvadex.mobile.activity.fragment

import android.content.Context
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.model.pickup.TicketSummary
import no.calvadex.mobile.data.callback.LoadingCallback

/**
 * A [LoadingCallback] implementation for error handling specific for [EnterPickupCodeFragment].
 *
 * @param pickupContext the context used to open the pickup code confirm fragment.
 * @param pickupFragment the [EnterPickupCodeFragment] that started the request
 */
class PickupCodeRequest(private val pickupContext: Context, private val pickupFragment: EnterPickupCodeFragment, dialogController: ExceptionDialogHelper, offlineSnackbarController: OfflineSnackbarController) : LoadingCallback<TicketSummary>(pickupContext, pickupFragment, dialogController, offlineSnackbarController) {

    override fun onError(error: AppException) {
        // Codes the fragment shows inline stop here. Everything else, including the case where the
        // fragment is not ready, gets the default handling.
        if (error is AppServerException && pickupFragment.handleGetTicketDetailsResponseCode(error.code)) {
            return
        }

        super.onError(error)
    }

    override fun onDataLoaded(data: TicketSummary) {
        // If the fragment has lost its activity, the loaded summary is dropped.
        pickupFragment.activity?.startActivity(ConfirmUsePickupCodeFragment.createActivityIntent(pickupContext, data))
    }
}
