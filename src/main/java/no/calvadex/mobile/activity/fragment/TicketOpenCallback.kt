/*
 * After the tickets are reloaded, finds the one whose id matches the tapped ticket and chooses
 * what to show. A usable ticket, or any ticket while the clock is reported as adjusted, opens in
 * ViewTicketFragment. Otherwise a ticket valid at the current time gets the inspection dialog, and
 * in any other case nothing happens.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.model.room.TicketView
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.favorites.SecurityServiceManager
import no.calvadex.mobile.dialog.InspectionDialog
import no.calvadex.mobile.analytics.Analytics
import no.calvadex.mobile.analytics.TicketAnalytics

/**
 * Finds the refreshed ticket and either opens it or shows the inspection dialog.
 */
internal class TicketOpenCallback(
    private val context: Context,
    private val fragment: ListPurchasesFragment,
    private val ticket: TicketWrapper,
    dialogController: ExceptionDialogHelper,
    offlineSnackbarController: OfflineSnackbarController,
    savedInstanceState: Bundle
) : LoadingCallback<List<TicketView>>(
    context,
    fragment,
    dialogController,
    offlineSnackbarController,
    4095,
    savedInstanceState
) {
    override fun onDataLoaded(data: List<TicketView>) {
        // If the fresh list lacks the ticket, the method returns without any message.
        val refreshedTicket = data.firstOrNull { it.ticket.id == ticket.ticket.id } ?: return

        // The time is read once, so the validity check and the dialog use the same instant.
        val currentTime = System.currentTimeMillis()

        when {
            // This branch is checked first, so a ticket that is usable opens even if it would also
            // count as valid now.
            refreshedTicket.isUsable ||
                SecurityServiceManager.isClockAdjusted(context) -> {
                // Open the ticket
                val intent = ViewTicketFragment.createIntent(
                    context,
                    refreshedTicket,
                    true
                )
                fragment.startActivity(intent)
            }
            refreshedTicket.isValidAt(currentTime) -> {
                // Show the inspection dialog unless it is already showing
                val fm = fragment.parentFragmentManager
                // find returns null only when no inspection dialog is present, so a second tap
                // neither stacks dialogs nor logs twice.
                if (InspectionDialog.find(fm) == null) {
                    Analytics.AnalyticsEvents.logTicketInspection(
                        context, Analytics.AnalyticsEvents.InspectionSource.TICKET_LIST, refreshedTicket
                    )
                    TicketAnalytics.TicketEvents.logInspectionViewed(context)
                    // Night mode is forced off app-wide before the dialog is built.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    val dialog = InspectionDialog.create(refreshedTicket, currentTime, context)
                    dialog.showFor(fragment, 3025)
                }
            }
        }
    }
}
