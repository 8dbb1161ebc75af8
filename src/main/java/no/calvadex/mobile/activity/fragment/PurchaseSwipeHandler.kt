/*
 * Acts on a swipe according to the purchase's group. Suggestions are deleted at once with an undo
 * offer, invalid purchases go through a confirmation dialog first, and any other group is only
 * logged at debug level.
 */
package no.calvadex.mobile.activity.fragment

import no.calvadex.mobile.activity.adapter.PurchaseListAdapter
import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup
import no.calvadex.mobile.model.room.PurchaseWrapper
import no.calvadex.mobile.util.Logger

/**
 * Handles a purchase that is swiped away at the given position in the list.
 */
internal class PurchaseSwipeHandler(
    private val adapter: PurchaseListAdapter,
    private val fragment: ListPurchasesFragment
) : (PurchaseWrapper, Int) -> Unit {
    override fun invoke(purchase: PurchaseWrapper, position: Int) {
        when (purchase.groupSortKey) {
            PurchaseGroup.SUGGESTIONS -> {
                // Update the adapter before deleting the suggestion
                adapter.notifyItemRangeRemoved(position, 1)
                // A single-element list is passed, so one swipe deletes exactly the swiped
                // suggestion.
                fragment.deleteSuggestionsAndShowUndo(listOf(purchase))
            }
            PurchaseGroup.PURCHASE_INVALID -> {
                // Here the adapter is not notified before the dialog opens.
                fragment.displayConfirmDeletePurchasesDialog(listOf(purchase))
            }
            else -> {
                // No deletion and no adapter notification happen for this group.
                Logger.logDebug(
                    ListPurchasesFragment.TAG,
                    "Invalid purchase swiped: ${purchase.groupSortKey}"
                )
            }
        }
    }
}
