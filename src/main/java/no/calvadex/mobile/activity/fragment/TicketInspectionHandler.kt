package no.calvadex.mobile.activity.fragment

import android.widget.LinearLayout
import kotlin.jvm.functions.Function1
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.util.datetime.isReady
import no.calvadex.mobile.util.datetime.withoutLayoutTransition
import no.calvadex.mobile.model.room.TicketView

/**
 * Callback that redraws the given ticket with layout transitions turned off on the content group,
 * but only when the fragment is ready. It then shows the inspection dialog if the activity intent
 * has a true "did" extra. It removes that extra before showing the dialog, so later calls with the
 * same intent read false and only redraw.
 */
class TicketInspectionHandler(private val fragment: ViewTicketFragment) : Function1<TicketView, Unit> {
    override operator fun invoke(ticket: TicketView) {
        if (fragment.isReady()) {
            val contentGroup = fragment.view!!.findViewById<LinearLayout>(ViewIds.content_grp)
            contentGroup?.withoutLayoutTransition {
                fragment.redraw(ticket)
            }
            val intent = fragment.activity?.intent
            if (intent?.getBooleanExtra("did", false) == true) {
                val intent = fragment.activity?.intent
                if (intent != null) {
                    intent.removeExtra("did")
                }
                fragment.displayInspectionDialog(ticket)
            }
        }
    }
}
