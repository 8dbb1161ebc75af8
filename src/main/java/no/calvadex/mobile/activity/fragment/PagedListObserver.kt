package no.calvadex.mobile.activity.fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import no.calvadex.mobile.model.room.PurchaseWrapper

/**
 * Used to pick up a load of data from Room and then update the list when observed.
 */
internal class PagedListObserver(
    private val data: LiveData<PagedList<PurchaseWrapper>>,
    private val fragment: ListPurchasesFragment,
    private val task: ListPurchasesFragment.UpdateListTask
) : Observer<PagedList<PurchaseWrapper>> {

    /**
     * firstLoad is always false here; scrolling and regular updates follow the flags of the task's
     * own request.
     */
    override fun onChanged(list: PagedList<PurchaseWrapper>) {
        data.removeObserver(this)

        // The request's callback is handed over as afterSubmitAction rather than run here.
        fragment.onListObserverUpdate(
            p = list,
            setupSuggestions = false,
            refreshDelete = task.request.completeRedraw,
            setupUpdateRequest = task.request.startRegularUpdates,
            startIntentFunction = RefreshPagedListAction(task)
        )
    }
}
