/*
 * Runs as the callback of a list update after suggestions are deleted. It builds a snackbar with a
 * pluralised count message and a duration argument of 5000, and adds an undo action that hands the
 * same suggestions back to the fragment.
 */
package no.calvadex.mobile.activity.fragment

import no.akt.aktbillett.R
import no.calvadex.mobile.model.room.PurchaseWrapper
import no.calvadex.mobile.util.SnackbarUtils

/**
 * Resets the pick handler and shows a snackbar that lets the user undo deleting the suggestions.
 */
internal class DeletedSnackbarAction(
    private val fragment: ListPurchasesFragment,
    private val suggestions: List<PurchaseWrapper>
) : () -> Unit {
    override fun invoke() {
        fragment.pickPurchasesHandler.reset()

        val message = fragment.resources.getQuantityString(
            R.plurals.quick_purchases_deleted,
            suggestions.size,
            suggestions.size
        )

        val snackbar =
            SnackbarUtils.makeSnackbar(message, fragment, 5000)

        // When makeSnackbar returns null, no snackbar or undo is offered, but the pick handler has
        // already been reset above.
        if (snackbar != null) {
            snackbar.setAction(R.string.undo) {
                fragment.undoDeleteSelectedSuggestions(suggestions)
            }
            fragment.fragmentSnackbar.show(snackbar)
        }
    }
}
