/*
 * Receives an observable list of stored encrypted tickets and observes it for the lifetime of the
 * fragment's view. For each emitted list it starts a background TicketProductTask that loads the
 * product catalog for the first entry. A shared BooleanRef travels from onData through
 * handleTicketList into every TicketProductTask, so only the first ticket view built reaches
 * onRead and later ones are redrawn instead. An empty list logs a warning and navigates up. A
 * failed request hides the content and hands the error to the offline page controller.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kotlin.jvm.internal.Ref
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.favorites.ActionsCache
import no.calvadex.mobile.favorites.CacheServiceManager
import no.calvadex.mobile.favorites.ProductsAndActionsCall
import no.calvadex.mobile.db.query.PurchaseQuery
import no.calvadex.mobile.util.datetime.isReady
import no.calvadex.mobile.model.room.EncryptedTicket
import no.calvadex.mobile.model.room.TicketView
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.thread.task.workerTask
import no.calvadex.mobile.util.Logger

/**
 * Ticket list task.
 * Observes the list of stored tickets and loads the products for the first one
 */
class TicketListTask(
        private val context: Context,
        private val fragment: ViewTicketFragment,
        private val ticket: TicketWrapper,
        private val onRead: (TicketView) -> Unit,
        dialogController: ExceptionDialogHelper,
        snackbarController: OfflineSnackbarController
) : SnackbarLoadingRequest<LiveData<List<EncryptedTicket>>>(
        context,
        fragment,
        dialogController,
        snackbarController,
        0
) {

    override fun onData(data: LiveData<List<EncryptedTicket>>) {
        val observableTicketList = data
        // Created once per onData call and shared by every emission; the first TicketProductTask
        // that loads successfully sets it to false.
        val isFirstTicketList = Ref.BooleanRef()
        isFirstTicketList.element = true

        // Bound to viewLifecycleOwner, so the observer stops receiving lists once the fragment's
        // view is destroyed.
        observableTicketList.observe(
                fragment.viewLifecycleOwner,
                Observer { list: List<EncryptedTicket> ->
                    handleTicketList(
                            fragment,
                            ticket,
                            context,
                            isFirstTicketList,
                            onRead,
                            list
                    )
                }
        )
    }

    override fun onError(e: AppException) {
        super.onError(e)

        // The base error handling always runs first; hiding the content and handing the error to
        // the offline page controller happen only while the fragment is ready.
        if (fragment.isReady()) {
            val contentGroup = fragment.view!!.findViewById<LinearLayout>(ViewIds.content_grp)
            contentGroup.visibility = View.GONE

            val handler = fragment.mOfflinePageController
            handler.onError(e, 0, null)
        }
    }

    companion object {
        private fun handleTicketList(
                fragment: ViewTicketFragment,
                ticket: TicketWrapper,
                context: Context,
                initialCallback: Ref.BooleanRef,
                onRead: (TicketView) -> Unit,
                list: List<EncryptedTicket>
        ) {
            // Keeps at most the first element: a list of three tickets becomes a one-element list,
            // and an empty list stays empty.
            val filteredList: List<EncryptedTicket> = list
                    .filterIndexed { index, _ -> index == 0 }

            if (!filteredList.isEmpty()) {
                val query = PurchaseQuery()
                // The product query is narrowed to the sequence of the ticket this task was
                // created with, not to the emitted ticket.
                query.statuses = listOf(ticket.ticket.sequence)
                val task = TicketProductTask(
                        context,
                        fragment,
                        filteredList,
                        initialCallback,
                        onRead,
                        fragment.mDialogController,
                        fragment.mOfflinePageController
                )
                // Error codes 50 and 904 are disabled on the task before it is handed to
                // workerTask together with a fetch that allows fallback.
                task.disableCode(50)
                task.disableCode(904)
                workerTask(
                        task,
                        ProductsAndActionsCall(
                                query,
                                CacheServiceManager.FetchPolicy.WITH_FALLBACK
                        )
                )
            } else {
                // With no ticket in the emission there is nothing to show, so the screen is closed
                // by navigating up.
                Logger.logWarning(ViewTicketFragment.TAG, "Ticket not found!")
                fragment.doNavigateUp()
            }

        }
    }
}
