/*
 * Enters pick mode from a suggestion or an invalid purchase. The source decides which contextual
 * action bar the fragment starts, then the purchase and its row are toggled in the pick handler,
 * and a default list update redraws the selection.
 */
package no.calvadex.mobile.activity.fragment

import no.calvadex.mobile.model.PurchaseRow
import no.calvadex.mobile.model.PickPurchasesHandler as PurchaseSelection
import no.calvadex.mobile.model.room.PurchaseWrapper

/**
 * Starts the contextual action bar for the source, toggles the purchase and updates the list.
 */
internal class SuggestionCabAction(
    private val source: PurchaseSelection.Source,
    private val fragment: ListPurchasesFragment,
    private val purchase: PurchaseWrapper,
    private val row: PurchaseRow
) : () -> Unit {
    override fun invoke() {
        // Any other source starts no action bar but still toggles the purchase and updates the
        // list.
        when (source) {
            PurchaseSelection.Source.SUGGESTIONS -> fragment.startCABSuggestions()
            PurchaseSelection.Source.INVALID -> fragment.startCABInvalid()
            else -> {
            }
        }
        fragment.pickPurchasesHandler.toggle(purchase, row)
        fragment.requestListUpdate(ListPurchasesFragment.UpdateListRequest())
    }
}
