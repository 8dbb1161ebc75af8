/*
 * Callback for a local request that navigates the ticket screen up when the request delivers its
 * result, and shows any failure through the fragment's dialog controller.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import no.calvadex.mobile.data.callback.LocalRequest
import no.calvadex.mobile.error.AppException

/**
 * Navigate up task.
 * Navigates up when the request completes
 */
class NavigateUpTask(
        private val context: Context,
        private val fragment: ViewTicketFragment
) : LocalRequest<Unit>(context) {

    override fun onData(data: Unit) {
        fragment.doNavigateUp()
    }

    override fun onError(e: AppException) {
        fragment.mDialogController.handleException(e)
    }
}
