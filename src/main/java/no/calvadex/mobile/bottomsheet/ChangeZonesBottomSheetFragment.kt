/*
 * Bottom sheet that offers the change zones and extra zones options for a ticket and reports the
 * chosen option to its target fragment. onCreateView reads the ticket from the arguments, reveals
 * each option row only when the ticket allows it, and wires one click listener to the rows. A
 * click calls the target's onActivityResult with RESULT_OK and a request code per row, then
 * dismisses the sheet. Both controllers are created in onCreate, before any view exists.
 */
package no.calvadex.mobile.bottomsheet

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import no.akt.aktbillett.R
import no.calvadex.mobile.controller.fragment.ControllerFragment
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.util.DateFormats
import no.calvadex.mobile.util.DateUtils
import no.calvadex.mobile.view.module.ClickableRow

internal class ChangeZonesBottomSheetFragment : ControllerFragment() {

    /**
     * Filled from the arguments in onCreateView; a missing ticket throws there, so a built view
     * always has one.
     */
    private var ticket: TicketWrapper? = null

    private lateinit var ticketController: OfflineSnackbarController
    private lateinit var dialogController: ExceptionDialogHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        ticketController = addController(OfflineSnackbarController(this))
        dialogController = addController(ExceptionDialogHelper(this, errorMessageReader))

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The ticket bundle is expected under the TicketWrapper.className key; without it, the
        // check below throws IllegalStateException.
        arguments?.getBundle(TicketWrapper.className)?.let {
            ticket = TicketWrapper(it)
        }

        if (ticket == null) {
            throw IllegalStateException("No ticket passed to ChangeZonesBottomFragment")
        }

        val rootView = inflater.inflate(R.layout.change_ticket_bottom_sheet_fragment, container, false)

        ticket?.let {
            val ticket = it
            if (ticket.isActivatable) {
                rootView.findViewById<ClickableRow>(no.calvadex.mobile.R.id.menu_change_zones).visibility = View.VISIBLE

                // With no timestamp the row is shown but keeps its default sub-label; otherwise
                // the sub-label names the date of the day after the timestamp.
                ticket.getTimestampMs()?.let { ts ->
                    (rootView.findViewById<ClickableRow>(no.calvadex.mobile.R.id.menu_change_zones)).subLabel =
                        getString(R.string.change_ticket_title,
                        DateFormats.formatDate(DateUtils.DateCalculations.nextDayMillis(ts)))
                }
            }

            // Eligibility is checked against the current time, so the row's visibility is fixed
            // when the view is built.
            if (ticket.isAtpgaEligible(System.currentTimeMillis())) {
                rootView.findViewById<ClickableRow>(no.calvadex.mobile.R.id.menu_extra_zones).visibility = View.VISIBLE
            }
        }

        val clickListener = View.OnClickListener { view ->
            val fragment = this
            onRowClick(fragment, view)
        }

        // Only direct children that are ClickableRow instances get the listener; the as? cast
        // skips every other child.
        for (i in 0 until (rootView.rootView as ViewGroup).childCount) {
            ((rootView.rootView as ViewGroup).getChildAt(i) as? ClickableRow)?.setOnClickListener(clickListener)
        }

        return rootView
    }

    private fun onRowClick(fragment: ChangeZonesBottomSheetFragment, view: View) {
        when (ClickableRow.findRow(view).id) {
            R.id.menu_change_zones -> {
                val target = fragment.targetFragment
                target?.onActivityResult(4084, Activity.RESULT_OK, null)
                // Allowing state loss lets the sheet close even after the host's state has been
                // saved. A click whose row has no branch leaves the sheet open.
                fragment.dismissAllowingStateLoss()
            }

            R.id.menu_extra_zones -> {
                val target = fragment.targetFragment
                target?.onActivityResult(4086, Activity.RESULT_OK, null)
                fragment.dismissAllowingStateLoss()
            }
        }
    }

    companion object {

        @JvmField
        val TAG: String = ChangeZonesBottomSheetFragment::class.java.name
    }
}
