/*
 * Turns the loaded product catalog into a ticket view for the given encrypted ticket and stores it
 * on the fragment. It shares a BooleanRef with TicketListTask. The first successful load clears
 * the flag and calls onRead, and each later load redraws the content group with layout transitions
 * turned off.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.data.callback.FragmentLoadingRequest
import no.calvadex.mobile.util.datetime.withoutLayoutTransition
import no.calvadex.mobile.model.cache.data.products.CatalogData
import no.calvadex.mobile.model.room.EncryptedTicket
import no.calvadex.mobile.model.room.TicketView
import no.calvadex.mobile.model.room.TicketWrapper

/**
 * Ticket product task.
 * Loads the product catalog and builds the ticket view from the stored ticket
 */
class TicketProductTask(
        private val context: Context,
        private val fragment: ViewTicketFragment,
        private val list: List<EncryptedTicket>,
        private val initialCallback: Ref.BooleanRef,
        private val onRead: (TicketView) -> Unit,
        dialogController: ExceptionDialogHelper,
        offlinePageController: OfflinePageController
) : FragmentLoadingRequest<CatalogData>(
        context,
        fragment,
        dialogController,
        offlinePageController,
        0
) {

    override fun onLoaded(data: CatalogData) {
        // The list must not be empty. TicketListTask passes a one-element list, so last() picks
        // that ticket.
        val ticketView = list.last().createView(context, data)
        // The cast needs createView to return a TicketWrapper. fragment.ticket is replaced before
        // either branch runs, so it is updated even when the redraw below is skipped.
        fragment.ticket = ticketView as TicketWrapper

        // The flag is cleared before onRead is called, so a later load takes the redraw branch
        // even if onRead triggers another load.
        if (initialCallback.element) {
            initialCallback.element = false
            onRead(ticketView)
        } else {
            // If the content group is not found, the redraw is skipped.
            val contentGroup = fragment.view!!.findViewById<LinearLayout>(ViewIds.content_grp) ?: return
            contentGroup.withoutLayoutTransition {
                fragment.redraw(ticketView)
            }
        }
    }
}
