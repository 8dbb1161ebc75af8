/*
 * Chains a deletion to the undo offer. After the delete request succeeds, it asks the fragment for
 * a list update whose callback is a DeletedSnackbarAction holding the same suggestions, so the
 * undo snackbar comes from the update request's callback rather than from here.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest
import no.calvadex.mobile.model.room.PurchaseWrapper

/**
 * Once the suggestions are deleted, requests a list update that offers to undo the deletion.
 */
internal class DeleteSuggestionsCallback(
    context: Context,
    private val fragment: ListPurchasesFragment,
    private val suggestions: List<PurchaseWrapper>,
    dialogController: ExceptionDialogHelper,
    offlineSnackbarController: OfflineSnackbarController
) : SnackbarLoadingRequest<Unit>(context, fragment, dialogController, offlineSnackbarController) {
    override fun onData(data: Unit) {
        // The same suggestions list is handed to the action, which later passes it to
        // undoDeleteSelectedSuggestions.
        fragment.requestListUpdate(
            ListPurchasesFragment.UpdateListRequest(
                callback = DeletedSnackbarAction(fragment, suggestions)
            )
        )
    }
}
