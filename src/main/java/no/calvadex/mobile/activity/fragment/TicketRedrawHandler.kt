package no.calvadex.mobile.activity.fragment

import android.widget.LinearLayout
import kotlin.jvm.functions.Function1
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.util.datetime.withoutLayoutTransition
import no.calvadex.mobile.model.room.TicketView

/**
 * Callback that redraws the given ticket with layout transitions turned off on the fragment's
 * content group, and does nothing when that group is not found in the view.
 */
class TicketRedrawHandler(private val fragment: ViewTicketFragment) : Function1<TicketView, Unit> {
    override operator fun invoke(ticket: TicketView) {
        val contentGroup = fragment.view!!.findViewById<LinearLayout>(ViewIds.content_grp) ?: return
        contentGroup.withoutLayoutTransition {
            fragment.redraw(ticket)
        }
    }


}
