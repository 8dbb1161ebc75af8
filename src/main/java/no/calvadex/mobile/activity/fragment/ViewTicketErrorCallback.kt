/*
 * Runs a device time check for ViewTicketFragment. On success it records the start time and calls
 * onSuccess; on failure it picks a reaction by exception type. A server error with code 911 shows
 * the inaccurate-clock dialog, other server errors go to the offline page, endpoint errors take
 * the base class's default path, and anything else shows a toast and closes the activity.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import no.akt.aktbillett.R
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.data.callback.FragmentLoadingRequest
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.error.EndpointException
import no.calvadex.mobile.favorites.SecurityServiceManager
import no.calvadex.mobile.util.AlertInfo

/**
 * Loading request that verifies the device time.
 * On success the start time is saved and the provided [onSuccess] callback is invoked.
 */
internal class ViewTicketErrorCallback(
    private val context: Context,
    private val fragment: ViewTicketFragment,
    private val onSuccess: () -> Unit,
    dialogController: ExceptionDialogHelper,
    offlinePageController: OfflinePageController
) : FragmentLoadingRequest<Unit>(
    context,
    fragment,
    dialogController,
    offlinePageController,
    4043,
    null,
    R.string.verifying_time
) {

    override fun onLoaded(data: Unit) {
        // The start time is stored before onSuccess is invoked, so the callback runs only after
        // the save call has returned.
        SecurityServiceManager.saveStartTime(context)
        onSuccess()
    }

    override fun onError(e: AppException) {
        when (e) {
            is AppServerException -> {
                // 911: the system clock of the device is inaccurate
                if (e.code == 911) {
                    // If errorMessageReader is null, no dialog appears for this error; otherwise
                    // the loaded text is cast to AlertInfo before it is shown.
                    fragment.errorMessageReader?.loadMessage(e, true) { dialogText ->
                        fragment.displayInaccurateSystemClockDialog(dialogText as AlertInfo)
                    }
                } else {
                    fragment.mOfflinePageController.onError(e, 4043, null)
                }
            }
            is EndpointException -> {
                super.onError(e)
            }
            else -> {
                fragment.mDialogController.showExceptionToast(e)
                fragment.finishActivity()
            }
        }
    }
}
